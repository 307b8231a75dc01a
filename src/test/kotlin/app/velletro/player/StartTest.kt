package app.velletro.player

import android.os.Looper
import app.velletro.player.stubs.TvHost
import app.velletro.player.stubs.TvPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun readyGetsVisibilityAndPlayerState() {
        TvHost.install()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TvPage.send("""{"action":"ready"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("visibility", "player"), TvPage.received.map { it.getString("type") })
        assertEquals(false, TvPage.received[0].getBoolean("hidden"))
        assertEquals("idle", TvPage.received[1].getString("state"))
    }
}
