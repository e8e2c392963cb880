// Stand-in for Amazon APS SDK: log levels, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

public enum DTBLogLevel { Info }
