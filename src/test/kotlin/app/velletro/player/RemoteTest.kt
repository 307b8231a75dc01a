package app.velletro.player

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs in the TV network stand-in (stubs/tv-net), where the TV's address is 10.0.2.15.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val generation = "0123456789abcdef0123456789abcdef"
    private val tv = Tv()

    private fun remote(event: String) = tv.await { it.optString("event") == event }.also { tv.received.clear() }

    private fun get(path: String): Pair<Int, String> {
        val connection = URL("http://10.0.2.15:8976$path").openConnection() as HttpURLConnection
        return connection.responseCode to (connection.errorStream ?: connection.inputStream).reader().readText()
    }

    @Test
    fun thePhoneRemoteIsServedAndItsCallsReachThePage() {
        tv.send("""{"action":"remote:start","port":8976,"generation":"$generation"}""")
        val listening = remote("listening")
        assertEquals("10.0.2.15", listening.getString("address"))
        assertEquals(8976, listening.getInt("port"))
        tv.send("""{"action":"remote:start","port":8976,"generation":"$generation"}""")
        tv.settle()
        assertEquals(emptyList<Any>(), tv.received)

        val (status, page) = get("/")
        assertEquals(200, status)
        assertTrue(page.contains("remote.js"))
        assertEquals(200, get("/remote.js?v=1").first)
        assertEquals(404, get("/secret").first)

        val call = CompletableFuture.supplyAsync { get("/api/v1/state") }
        val request = remote("request")
        assertEquals("GET", request.getString("method"))
        assertEquals("/api/v1/state", request.getString("path"))
        tv.send(
            """{"action":"remote:response","generation":"$generation","id":${request.getLong("id")},
            "status":200,"contentType":"application/json","body":"{\"playing\":false}"}""",
        )
        assertEquals(200 to """{"playing":false}""", call.get())

        tv.controller.pause()
        remote("paused")
        tv.controller.resume()
        remote("listening")
        tv.send("""{"action":"remote:stop","generation":"$generation"}""")
        remote("stopped")
        assertTrue(runCatching { get("/") }.exceptionOrNull() is ConnectException)
    }
}
