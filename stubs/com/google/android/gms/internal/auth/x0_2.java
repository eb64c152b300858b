/*
 * Stand-in for a class of Google's auth library in the app's minified form (no registry serves
 * that form): C makes a list of one element.
 */
package com.google.android.gms.internal.auth;

import java.util.Collections;
import java.util.List;

public final class x0_2 {
    private x0_2() {}

    public static <T> List<T> C(T element) {
        return Collections.singletonList(element);
    }
}
