/*
 * Stand-in for androidx.fragment's DialogFragment in the app's minified form: h0_3, whether it
 * shows as a dialog; l0, its dialog; J, its view (requireView); s, its activity result callback.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

public class s_2 {
    public boolean h0_3;
    public Dialog l0;
    private final View view;

    public s_2(View view) {
        this.view = view;
    }

    public final View J() {
        if (view == null) throw new IllegalStateException("Fragment " + this + " did not return a View");
        return view;
    }

    /** Called with an activity result for this fragment; nothing by default. */
    public void s(int requestCode, int resultCode, Intent data) {
    }
}
