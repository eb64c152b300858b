/*
 * A web message's data: text or an array buffer (androidx.webkit's WebMessageCompat).
 */
package messaging

import androidx.webkit.WebMessageCompat

class MessageData : WebMessageCompat {
    constructor(data: String?) : super(data)

    constructor(arrayBuffer: ByteArray) : super(arrayBuffer)
}
