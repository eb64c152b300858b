/*
 * Stand-in for a class of Capacitor in the app's minified form: a holder of the bridge's
 * MessageHandler (a).
 */
package com.getcapacitor;

public final class k_2 {
    public final Object a;

    public k_2(Object a) {
        this.a = a;
    }
}
