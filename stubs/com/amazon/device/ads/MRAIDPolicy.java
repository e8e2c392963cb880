// Stand-in for Amazon APS SDK: MRAID policies, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

public enum MRAIDPolicy { CUSTOM }
