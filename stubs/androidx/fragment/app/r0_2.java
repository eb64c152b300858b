/*
 * Stand-in for androidx.fragment's pending activity result in the app's minified form: the
 * fragment's who (a) and the request code (b).
 */
package androidx.fragment.app;

public class r0_2 {
    public final String a;
    public final int b;

    public r0_2(String a, int b) {
        this.a = a;
        this.b = b;
    }
}
