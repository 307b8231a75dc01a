/*
 * Parses one HTTP/1.x request from a stream and writes one response back. read takes the header
 * block (8 KiB max) and checks the start line and headers. It limits Host to localhost or private
 * IPv4 and requires any Origin to match Host. It then reads exactly Content-Length bytes as strict
 * UTF-8. Every rejection throws ManagementHttpError with the status to send, and write always
 * closes the connection after one response.
 */
package app.velletro.player

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale
import kotlin.text.Charsets

object ManagementHttp {
    data class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    fun privateAddress(address: String): Boolean {
        val parts = address.split(".")
        if (parts.size != 4 || parts.any { !it.matches(Regex("[0-9]{1,3}")) }) return false
        val octets = parts.map { it.toInt() }
        if (octets.any { it !in 0..255 }) return false
        if (octets[0] == 10) return true
        if (octets[0] == 172 && octets[1] in 16..31) return true
        return octets[0] == 192 && octets[1] == 168
    }

    fun read(input: InputStream): Request {
        val raw = ByteArrayOutputStream()
        var marker = 0
        // Reads byte by byte so nothing past the blank line is consumed before the body read
        // below.
        while (true) {
            val value = input.read()
            if (value < 0) throw ManagementHttpError(400)
            raw.write(value)
            if (raw.size() > HEADER_MAX) throw ManagementHttpError(431)
            // The last four bytes read; "\r\n\r\n" ends the header block.
            marker = marker shl 8 or value
            if (marker == 0x0D0A0D0A) break
        }
        // Bytes with the high bit set are negative as Byte, so any non-ASCII header is refused.
        if (raw.toByteArray().any { it < 0 }) throw ManagementHttpError(400)
        val lines = raw.toString(Charsets.US_ASCII.name()).removeSuffix("\r\n\r\n").split("\r\n")
        val start = lines.first().split(" ")
        if (start.size != 3 || start[2] !in setOf("HTTP/1.0", "HTTP/1.1")) throw ManagementHttpError(400)
        val method = start[0]
        val path = start[1]
        if (method !in setOf("GET", "POST")) throw ManagementHttpError(405)
        // The target needs one leading slash, no '#', and only printable ASCII from '!' to '~',
        // which excludes spaces.
        if (path.length > 2048 || !path.startsWith("/") || path.startsWith("//") || path.any { it !in '!'..'~' || it == '#' }) throw ManagementHttpError(400)
        val headers = mutableMapOf<String, String>()
        lines.drop(1).forEach { entry ->
            val colon = entry.indexOf(':')
            if (colon <= 0) throw ManagementHttpError(400)
            val key = entry.substring(0, colon).lowercase(Locale.ROOT)
            val value = entry.substring(colon + 1).trim(' ', '\t')
            // Names are lowercased before the duplicate check, so Host and host collide; values
            // keep tabs but reject other controls.
            if (key in headers || !key.matches(Regex("[!#$%&'*+.^_`|~0-9a-z-]+")) || value.any { it.code < 32 && it != '\t' || it.code == 127 }) throw ManagementHttpError(400)
            headers[key] = value
        }
        if ("transfer-encoding" in headers || "expect" in headers) throw ManagementHttpError(400)
        val host = headers["host"]?.lowercase(Locale.ROOT) ?: throw ManagementHttpError(400)
        val match = Regex("^(localhost|[0-9.]+)(?::([0-9]{1,5}))?$").matchEntire(host) ?: throw ManagementHttpError(403)
        val hostname = match.groupValues[1]
        val port = match.groupValues[2].ifEmpty { "80" }.toInt()
        if (hostname != "localhost" && hostname != "127.0.0.1" && !privateAddress(hostname) || port !in 1..65535) throw ManagementHttpError(403)
        if (headers["origin"]?.lowercase(Locale.ROOT)?.let { it != "http://$host" } == true) throw ManagementHttpError(403)
        val lengthText = headers["content-length"] ?: "0"
        // A limit of six digits stops toInt overflowing before the 64 KiB check.
        if (!lengthText.matches(Regex("[0-9]{1,6}"))) throw ManagementHttpError(400)
        val length = lengthText.toInt()
        if (length > BODY_MAX) throw ManagementHttpError(413)
        if (method == "GET" && length != 0) throw ManagementHttpError(400)
        val body = ByteArray(length)
        var offset = 0
        // read can return fewer bytes than asked, so loop; early end of stream gives 400.
        while (offset < length) {
            val count = input.read(body, offset, length - offset)
            if (count <= 0) throw ManagementHttpError(400)
            offset += count
        }
        return Request(
            method,
            path,
            headers,
            try {
                Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString()
            } catch (e: Exception) {
                throw ManagementHttpError(400)
            },
        )
    }

    fun assetPath(target: String): String? {
        // The query is dropped first; e.g. /remote/app.js?v=2 maps to web/remote/app.js, and the
        // name patterns allow no slash.
        val path = target.substringBefore('?')
        return when {
            path == "/" || path == "/remote/" || path == "/remote/index.html" -> "web/remote/index.html"
            path == "/remote.css" -> "web/remote/remote.css"
            path == "/remote.js" -> "web/remote/remote.js"
            path == "/icon.svg" -> "web/icon.svg"
            path == "/fonts/fonts.css" -> "web/fonts/fonts.css"
            path.matches(Regex("/remote/[A-Za-z0-9_-]+\\.(css|js|svg|png)")) -> "web$path"
            path.matches(Regex("/fonts/[A-Za-z0-9_.-]+\\.woff2")) -> "web$path"
            else -> null
        }
    }

    fun write(output: OutputStream, status: Int, contentType: String, body: ByteArray) {
        // This check runs before anything is written, so a bad status or a control character in
        // the content type leaves no partial response.
        if (status !in 200..599 || contentType.any { it.code < 32 || it.code >= 127 }) throw ManagementHttpError(500)
        output.write(
            (
                "HTTP/1.1 $status Response\r\n" +
                    "Content-Type: $contentType\r\n" +
                    "Content-Length: ${body.size}\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "X-Content-Type-Options: nosniff\r\n" +
                    "Referrer-Policy: no-referrer\r\n" +
                    "Connection: close\r\n\r\n"
                ).toByteArray(Charsets.US_ASCII),
        )
        output.write(body)
        output.flush()
    }
    private const val BODY_MAX = 64 * 1024
    private const val HEADER_MAX = 8 * 1024
}
