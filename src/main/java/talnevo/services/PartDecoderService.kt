/*
 * Reads a multipart form field's bytes and decodes them as UTF-8 text.
 */
package talnevo.services

import javax.servlet.http.Part

class PartDecoderService {
    companion object {
        fun toString(part: Part): String = part.inputStream.use { stream ->
            val tmp = ByteArray(stream.available())
            stream.read(tmp)
            tmp.toString(Charsets.UTF_8)
        }
    }
}
