/*
 * Stand-in for androidx.lifecycle's Observer in the app's minified form: n is onChanged.
 */
package androidx.lifecycle;

public interface g0_2 {
    void n(Object value);
}
