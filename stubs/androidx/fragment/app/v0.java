/*
 * Stand-in for androidx.fragment's FragmentManager in the app's minified form (no registry serves
 * that form): F, the pending activity results; c, the active fragments by who (d); J, whether a
 * log level is on.
 */
package androidx.fragment.app;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;

public class v0 {
    public final ArrayDeque<r0_2> F = new ArrayDeque<>();
    public final Active c = new Active();

    public static boolean J(int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    public static final class Active {
        public final HashMap<String, s_2> a = new HashMap<>();

        public s_2 d(String who) {
            return a.get(who);
        }
    }
}
