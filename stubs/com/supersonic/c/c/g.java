// Stand-in for the Supersonic mediation SDK's error type, kept under the shortened name `g` the
// app calls (the SDK is not on Maven Central).
package com.supersonic.c.c;

public class g {
    private final int code;
    private final String message;

    public g(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "errorCode:" + code + ", errorMessage:" + message;
    }
}
