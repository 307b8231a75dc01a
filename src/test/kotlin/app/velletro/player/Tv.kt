package app.velletro.player

import android.os.Looper
import app.velletro.player.stubs.TvHost
import app.velletro.player.stubs.TvPage
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val READY = """{"action":"ready"}"""

/**
 * Starts MainActivity as stubs/TvLauncher.kt does, and speaks for the page.
 */
class Tv(ready: Boolean = true) {
    init {
        TvHost.install()
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val received get() = TvPage.received

    init {
        if (ready) {
            send(READY)
            received.clear()
        }
    }

    fun send(message: String?, origin: String = "https://appassets.androidplatform.net", mainFrame: Boolean = true) {
        TvPage.send(message, origin, mainFrame)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper in step with the app's own threads until a message to the page matches.
     */
    fun await(match: (JSONObject) -> Boolean): JSONObject {
        val deadline = System.nanoTime() + 15_000_000_000
        while (true) {
            received.firstOrNull(match)?.let { return it }
            check(System.nanoTime() < deadline) { "no matching message in $received" }
            step()
        }
    }

    /**
     * Sends a command and waits for its answer among the messages that follow it.
     */
    fun ask(command: String, match: (JSONObject) -> Boolean): JSONObject {
        received.clear()
        send(command)
        return await(match)
    }

    /**
     * Lets the app's threads run a while, for checking that nothing comes.
     */
    fun settle() = repeat(10) { step() }

    private fun step() {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
