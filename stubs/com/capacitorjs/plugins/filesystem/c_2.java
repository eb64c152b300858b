/*
 * Stand-in for a callback of Capacitor's Filesystem plugin in the app's minified form.
 */
package com.capacitorjs.plugins.filesystem;

public interface c_2 {
    void invoke();
}
