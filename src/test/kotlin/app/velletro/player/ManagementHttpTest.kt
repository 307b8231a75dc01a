package app.velletro.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ManagementHttpTest {
    private fun status(head: String, body: ByteArray = ByteArray(0)): Int = try {
        ManagementHttp.read(("$head\r\n\r\n").toByteArray(Charsets.ISO_8859_1).plus(body).inputStream())
        200
    } catch (error: ManagementHttpError) {
        error.status
    }

    @Test
    fun onlyPrivateIpv4AddressesArePrivate() {
        listOf("10.0.2.15", "172.16.0.1", "172.31.255.255", "192.168.1.2").forEach { assertTrue(it, ManagementHttp.privateAddress(it)) }
        listOf("8.8.8.8", "172.32.0.1", "192.169.0.1", "10.0.0.256", "10.0.0", "localhost").forEach { assertFalse(it, ManagementHttp.privateAddress(it)) }
    }

    @Test
    fun requestsThatBreakTheRulesGetTheirStatus() {
        val host = "Host: 10.0.2.15:8976"
        assertEquals(200, status("GET / HTTP/1.1\r\n$host\r\nOrigin: http://10.0.2.15:8976"))
        assertEquals(403, status("GET / HTTP/1.1\r\nHost: 8.8.8.8"))
        assertEquals(403, status("GET / HTTP/1.1\r\nHost: tv.example"))
        assertEquals(403, status("GET / HTTP/1.1\r\n$host\r\nOrigin: http://evil.example"))
        assertEquals(405, status("PUT / HTTP/1.1\r\n$host"))
        assertEquals(400, status("GET / HTTP/1.1"))
        assertEquals(431, status("GET / HTTP/1.1\r\n$host\r\nX-Long: ${"a".repeat(9000)}"))
        assertEquals(413, status("POST /api/v1/key HTTP/1.1\r\n$host\r\nContent-Length: 70000"))
        val bad = byteArrayOf(0xC3.toByte(), 0x28)
        assertEquals(400, status("POST /api/v1/key HTTP/1.1\r\n$host\r\nContent-Length: 2", bad))
        val request = ManagementHttp.read("POST /api/v1/key HTTP/1.1\r\n$host\r\nContent-Length: 11\r\n\r\n{\"code\":38}".byteInputStream())
        assertEquals("{\"code\":38}", request.body)
    }

    @Test
    fun onlyTheRemotesAssetsHavePaths() {
        assertEquals("web/remote/index.html", ManagementHttp.assetPath("/remote/?x=1"))
        assertEquals("web/icon.svg", ManagementHttp.assetPath("/icon.svg"))
        assertNull(ManagementHttp.assetPath("/remote/../secret.js"))
        assertNull(ManagementHttp.assetPath("/api/v1/state"))
    }
}
