// Stand-in for Amazon APS SDK: a bid error, for this project's build and tests; not the real SDK.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    @Override
    public String toString() { return "AdError{" + message + "}"; }
}
