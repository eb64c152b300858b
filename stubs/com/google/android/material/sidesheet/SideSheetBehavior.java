/*
 * Stand-in for Material's SideSheetBehavior in the app's minified form (Material isn't among the
 * app's libraries here): the sheet's height (m) and the two offsets taken from it (l, n).
 */
package com.google.android.material.sidesheet;

import android.view.View;

public class SideSheetBehavior<V extends View> {
    public int m;
    public int l;
    public int n;
}
