/*
 * Gives the data that replaces a file that can't be read.
 */
package v4

import callbacks.OneArgFunction

class CorruptionHandler(private val produceNewData: OneArgFunction) {
    fun handleCorruption(e: Exception): Any? = produceNewData.invoke(e)
}
