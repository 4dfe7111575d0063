// Stand-in for the Supersonic mediation SDK's factory, kept under the shortened name `q` the app
// calls (the SDK is not on Maven Central). `a()` gives the one SDK instance.
package com.supersonic.c.e;

public class q {
    private static final p instance = new p();

    public static p a() {
        return instance;
    }
}
