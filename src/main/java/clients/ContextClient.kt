/*
 * A client bound to a context.
 */
package clients

import android.content.Context

class ContextClient(@JvmField val context: Context)
