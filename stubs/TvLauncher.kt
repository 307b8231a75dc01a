/*
 * Start stand-in: Robolectric is the Android host here. Runs MainActivity from the app's real
 * manifest, resources and assets, keeps the main looper running in step with real time, and takes
 * lines from standard input as the page, the remote and the system would send them:
 *   {json}              a message from the page, e.g. {"action":"ready"}
 *   key NAME            a key down and up as the remote sends it, e.g. key DPAD_UP, key BACK
 *   ime done, ime hide  the keyboard's action key, the keyboard closing
 *   pause, resume, quit the activity's lifecycle (quit destroys it and ends)
 * Every message that the app posts to the page is printed on one line as "page <- {json}".
 */
package app.velletro.player.stubs

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.velletro.player.MainActivity
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class TvLauncher {
    @Test
    fun run() {
        TvHost.install()
        TvPage.onMessage = { println("page <- $it") }
        val tv = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("started MainActivity")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("quit")
        }
        var clock = System.nanoTime()
        while (!tv.get().isFinishing) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            val now = System.nanoTime()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            if (line.isNullOrBlank()) continue
            if (line.trim() == "quit") {
                tv.pause().stop().destroy()
                return
            }
            try {
                command(tv, line.trim())
            } catch (e: Exception) {
                println("error: $e")
            }
        }
        println("activity finished")
    }

    private fun command(tv: ActivityController<MainActivity>, line: String) {
        val words = line.split(" ")
        when {
            line.startsWith("{") -> TvPage.send(line)
            words[0] == "key" -> TvHost.key(tv.get(), KeyEvent.keyCodeFromString("KEYCODE_${words[1]}"))
            line == "ime done" -> TvHost.imeDone()
            line == "ime hide" -> TvHost.imeHide()
            line == "pause" -> tv.pause()
            line == "resume" -> tv.resume()
            else -> println("unknown line: $line")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore().run(TvLauncher::class.java).wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * The stand-ins that the start and the tests install before the activity starts, and what the
 * remote and the keyboard do to it.
 */
object TvHost {
    fun install() {
        AndroidKeyStoreStandIn.install()
        DeviceDecoders.install()
    }

    fun key(activity: Activity, code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun imeDone() {
        TvPage.webView!!.onCreateInputConnection(EditorInfo())!!.performEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    fun imeHide() {
        for (visible in listOf(true, false)) {
            ViewCompat.dispatchApplyWindowInsets(
                TvPage.webView!!,
                WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), visible).build(),
            )
        }
    }
}
