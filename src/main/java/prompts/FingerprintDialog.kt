/*
 * The fingerprint prompt's message: messageView shows it, and resetTask, posted on handler,
 * puts the default back.
 */
package prompts

import android.os.Handler
import android.widget.TextView

class FingerprintDialog(
    @JvmField val handler: Handler,
    @JvmField val resetTask: Runnable,
    @JvmField val messageView: TextView?
)
