/*
 * Stand-in for an exception of androidx in the app's minified form: a state nobody expected.
 */
package androidx.fragment.app;

public class z_2 extends RuntimeException {
}
