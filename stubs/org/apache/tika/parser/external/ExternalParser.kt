// Stand-in for Apache Tika's ExternalParser stdin feeder (member in no served Tika).
package org.apache.tika.parser.external

import java.io.InputStream
import org.apache.commons.io.IOUtils

class ExternalParser {
    companion object {
        @JvmStatic
        fun b(process: Process, stream: InputStream) {
            process.outputStream.use { IOUtils.copy(stream, it) }
        }
    }
}
