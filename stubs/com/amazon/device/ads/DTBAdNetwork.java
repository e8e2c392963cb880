// Stand-in for Amazon APS SDK: ad networks, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

public enum DTBAdNetwork { ADMOB, MAX }
