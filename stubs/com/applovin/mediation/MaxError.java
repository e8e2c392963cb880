// Stand-in for AppLovin MAX: MaxError, for this project's build and tests; not the real SDK.
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() { return "MaxError{code=" + code + ", message=" + message + "}"; }
}
