/*
 * Stand-in for androidx.lifecycle's LifecycleOwner in the app's minified form.
 */
package androidx.lifecycle;

public interface u_2 {
}
