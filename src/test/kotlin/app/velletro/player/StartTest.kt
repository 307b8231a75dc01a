package app.velletro.player

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import android.view.ViewGroup
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.velletro.player.stubs.TvHost
import app.velletro.player.stubs.TvPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun keys(tv: Tv) = tv.received.map { it.getInt("code") to it.getString("action") }

    @Test
    fun readyGetsVisibilityAndPlayerState() {
        val tv = Tv(ready = false)
        tv.send(READY)
        assertEquals(listOf("visibility", "player"), tv.received.map { it.getString("type") })
        assertEquals(false, tv.received[0].getBoolean("hidden"))
        assertEquals("idle", tv.received[1].getString("state"))
    }

    @Test
    fun onlyTheAppOriginsMainFrameIsHeardAndBadMessagesFail() {
        val tv = Tv()
        tv.send(READY, origin = "https://example.com")
        tv.send(READY, origin = "https://appassets.androidplatform.net:8443")
        tv.send(READY, mainFrame = false)
        assertEquals(emptyList<Any>(), tv.received)
        tv.send("not json")
        tv.send(null)
        assertEquals(2, tv.received.size)
        tv.received.forEach {
            assertEquals("error", it.getString("event"))
            assertEquals("ANDROID_COMMAND_FAILED", it.getString("code"))
            assertEquals(0L, it.getLong("session"))
        }
    }

    @Test
    fun remoteKeysReachThePageOnlyAfterReady() {
        val early = Tv(ready = false)
        TvHost.key(early.activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(emptyList<Any>(), early.received)
        TvHost.key(early.activity, KeyEvent.KEYCODE_BACK)
        assertTrue(early.activity.isFinishing)

        val tv = Tv()
        TvHost.key(tv.activity, KeyEvent.KEYCODE_DPAD_UP)
        TvHost.key(tv.activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        TvHost.key(tv.activity, KeyEvent.KEYCODE_BACK)
        TvHost.key(tv.activity, KeyEvent.KEYCODE_A)
        assertEquals(
            listOf(38, 10252, 10009).flatMap { listOf(it to "keydown", it to "keyup") },
            keys(tv),
        )
        assertFalse(tv.activity.isFinishing)
    }

    @Test
    fun editingEndsWithTheKeyboardsActionOrItsClosing() {
        val tv = Tv()
        tv.send("""{"action":"editing","value":true}""")
        TvHost.key(tv.activity, KeyEvent.KEYCODE_DPAD_LEFT)
        TvHost.imeDone()
        tv.send("""{"action":"editing","value":true}""")
        TvHost.imeHide()
        TvHost.imeDone()
        assertEquals(listOf(65376, 65376, 65385, 65385), keys(tv).map { it.first })
        tv.send("""{"action":"editing","value":true}""")
        TvHost.key(tv.activity, KeyEvent.KEYCODE_BACK)
        assertEquals(listOf(65385, 65385), keys(tv).drop(4).map { it.first })
    }

    @Test
    fun pictureAndSound() {
        val tv = Tv()
        val audio = tv.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        tv.send("""{"action":"volume","delta":0.5}""")
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        tv.send("""{"action":"volume","delta":-3}""")
        tv.send("""{"action":"volume","delta":0}""")
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        tv.send("""{"action":"mute","muted":true}""")
        tv.send("""{"action":"fit","fit":"cover"}""")
        tv.send("""{"action":"fit","fit":"stretch"}""")
        val content = tv.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, (content.getChildAt(0) as PlayerView).resizeMode)
        val state = tv.received.last()
        assertEquals(true, state.getBoolean("muted"))
        assertEquals("cover", state.getString("fit"))
    }

    @Test
    fun subscriptionsOpenTheBrowserAndExitFinishes() {
        val tv = Tv()
        tv.send("""{"action":"subscriptions"}""")
        assertEquals(
            "https://web.vendor.example/#abonnements",
            shadowOf(tv.activity).nextStartedActivity.dataString,
        )
        tv.send("""{"action":"exit"}""")
        assertTrue(tv.activity.isFinishing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun theWebViewClientServesTheAssetsAndKeepsOtherOriginsOut() {
        Tv()
        val web = TvPage.webView!!
        val client = shadowOf(web).webViewClient
        val page = client.shouldInterceptRequest(web, "https://appassets.androidplatform.net/assets/web/index.html")!!
        assertTrue(page.data.reader().readText().contains("VelleTroAndroid"))
        assertNull(client.shouldInterceptRequest(web, "https://example.com/assets/web/index.html"))
        assertFalse(client.shouldOverrideUrlLoading(web, "https://appassets.androidplatform.net/assets/web/index.html"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/"))
        assertTrue(client.shouldOverrideUrlLoading(web, "http://appassets.androidplatform.net/"))
    }
}
