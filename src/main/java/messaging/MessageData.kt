/*
 * A web message's data: text or an array buffer (androidx.webkit's WebMessageCompat), with the
 * ports sent along with it.
 */
package messaging

import androidx.webkit.WebMessageCompat
import web.holder.TaggedHolder

class MessageData : WebMessageCompat {
    /** The transferred ports, each wrapped in a TaggedHolder of kind 15. */
    @JvmField
    val compatPorts: Array<TaggedHolder?>

    constructor(data: String?, compatPorts: Array<TaggedHolder?>) : super(data) {
        this.compatPorts = compatPorts
    }

    constructor(arrayBuffer: ByteArray, compatPorts: Array<TaggedHolder?>) : super(arrayBuffer) {
        this.compatPorts = compatPorts
    }
}
