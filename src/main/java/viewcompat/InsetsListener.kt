/*
 * Told of the window insets a view gets; returns the insets it passes on.
 */
package viewcompat

import android.view.View

interface InsetsListener {
    fun onApplyInsets(view: View?, insets: WindowInsetsData): WindowInsetsData
}
