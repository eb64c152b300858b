/*
 * A view of a ContentInfo: the content passed to a view, with its flags and source.
 */
package viewcompat

import android.content.ClipData
import android.view.ContentInfo

interface ContentInfoSource {
    fun getWrapped(): ContentInfo

    fun getFlags(): Int

    fun getClip(): ClipData

    fun getSource(): Int
}
