/*
 * The store file's absolute path, from the file producer.
 */
package paths

import files.FileProducer
import java.io.File

class PathProducer(private val produceFile: FileProducer, @JvmField val kind: Int) {
    fun invoke(): File = produceFile.invoke().absoluteFile
}
