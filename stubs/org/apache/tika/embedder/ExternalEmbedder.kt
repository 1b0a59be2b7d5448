// Stand-in for Apache Tika's ExternalEmbedder stream copier (member in no served Tika).
package org.apache.tika.embedder

import java.io.InputStream
import java.io.OutputStream
import org.apache.commons.io.IOUtils

class ExternalEmbedder {
    companion object {
        @JvmStatic
        fun a(input: InputStream, output: OutputStream) {
            output.use { IOUtils.copy(input, it) }
        }
    }
}
