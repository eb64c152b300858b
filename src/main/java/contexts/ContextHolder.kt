/*
 * Holds a context.
 */
package contexts

import android.content.Context

class ContextHolder(@JvmField val context: Context)
