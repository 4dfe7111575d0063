// Stand-in for the Supersonic mediation SDK's reward placement, kept under the shortened name `i`
// the app calls (the SDK is not on Maven Central). This stand-in grants no rewards, so none is
// ever made; the app only prints it.
package com.supersonic.c.d;

public class i {
}
