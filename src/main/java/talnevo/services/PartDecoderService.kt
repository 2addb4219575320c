package talnevo.services

import javax.servlet.http.Part

class PartDecoderService {
    companion object {
        fun toString(part: Part): String {
            val tmp = ByteArray(part.inputStream.available())
            part.inputStream.read(tmp)
            return tmp.toString(Charsets.UTF_8)
        }
    }
}
