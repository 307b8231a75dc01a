package app.velletro.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val clip = javaClass.getResourceAsStream("/clip.mp4")!!.readBytes()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/clip.mp4") { exchange ->
            exchange.sendResponseHeaders(200, clip.size.toLong())
            exchange.responseBody.use { it.write(clip) }
        }
        start()
    }
    private val tv = Tv()

    @After
    fun stopServer() = server.stop(0)

    private fun playing(): JSONObject {
        tv.send("""{"action":"play","url":"http://127.0.0.1:${server.address.port}/clip.mp4"}""")
        return tv.await { it.optBoolean("playing") }
    }

    private fun state(command: String, match: (JSONObject) -> Boolean) =
        tv.ask(command) { it.optString("event") == "state" && match(it) }

    @Test
    fun playReachesReadyAndPlayingWithDurationAndDynamicRange() {
        val state = playing()
        assertEquals(1L, state.getLong("session"))
        assertEquals("ready", state.getString("state"))
        assertEquals(2.0, state.getDouble("duration"), 0.05)
        val tracks = tv.received.first { it.optString("event") == "tracks" }
        assertEquals("SDR", tracks.getString("dynamicRange"))
        assertEquals(listOf("en", "fr"), List(2) { tracks.getJSONArray("audio").getJSONObject(it).getString("language") })
    }

    @Test
    fun commandsActOnTheCurrentSessionOnly() {
        playing()
        tv.received.clear()
        tv.send("""{"action":"pause","session":0}""")
        tv.send("""{"action":"stop","session":2}""")
        tv.settle()
        assertTrue(tv.received.none { it.optString("state") in setOf("idle", "ready") && !it.getBoolean("playing") })
        state("""{"action":"pause","session":1}""") { it.getString("state") == "ready" && !it.getBoolean("playing") }
        state("""{"action":"seek","session":1,"seconds":1.5}""") { it.getDouble("position") == 1.5 }
        state("""{"action":"resume","session":1}""") { it.getBoolean("playing") }
        tv.send("""{"action":"stop","session":1}""")
        assertEquals("idle", tv.received.last().getString("state"))
        assertTrue(tv.received.last().isNull("url"))
    }

    @Test
    fun trackSelectionTakesOnlyTheCurrentRevision() {
        playing()
        val revision = tv.received.last { it.optString("event") == "tracks" }.getLong("revision")
        tv.received.clear()
        tv.send("""{"action":"track","session":1,"kind":"audio","index":1,"revision":${revision - 1}}""")
        tv.settle()
        assertTrue(tv.received.none { it.optString("event") == "tracks" })
        tv.send("""{"action":"track","session":1,"kind":"audio","index":1,"revision":$revision}""")
        val tracks = tv.await { it.optString("event") == "tracks" }
        assertEquals(true, tracks.getJSONArray("audio").getJSONObject(1).getBoolean("selected"))
    }

    @Test
    fun pausingTheActivitySuspendsAndResumingRestoresThePosition() {
        playing()
        tv.send("""{"action":"pause","session":1}""")
        state("""{"action":"seek","session":1,"seconds":1.2}""") { it.getDouble("position") == 1.2 }
        tv.received.clear()
        tv.controller.pause()
        val suspended = tv.received.last()
        assertEquals(true, suspended.getBoolean("suspended"))
        assertEquals(1.2, suspended.getDouble("position"), 0.0)
        tv.controller.resume()
        val restored = tv.await { it.optString("state") == "ready" }
        assertEquals(1L, restored.getLong("session"))
        assertEquals(1.2, restored.getDouble("position"), 0.0)
        assertEquals(false, restored.getBoolean("playing"))
    }

    @Test
    fun aStreamThatCannotBeLoadedEndsInAnError() {
        tv.send("""{"action":"play","url":"http://127.0.0.1:${server.address.port}/missing.mp4"}""")
        val error = tv.await { it.optString("event") == "error" }
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error.getString("code"))
        tv.send("""{"action":"play","url":"file:///etc/passwd"}""")
        assertEquals("ANDROID_COMMAND_FAILED", tv.received.last().getString("code"))
    }
}
