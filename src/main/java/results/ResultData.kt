/*
 * An activity result: its code and data.
 */
package results

import android.content.Intent

class ResultData(@JvmField val resultCode: Int, @JvmField val data: Intent?)
