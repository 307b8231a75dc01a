package app.velletro.player

import android.content.Context
import app.velletro.player.stubs.AndroidKeyStoreStandIn
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val tv = Tv()

    private fun answer(command: String) = tv.ask(command) { it.getString("type").startsWith("account") }

    @Test
    fun aSavedAccountComesBackEncryptedInANewStart() {
        val saved = answer("""{"action":"accountSave","requestId":"a-1","account":{"name":"Ann"}}""")
        assertEquals("a-1", saved.getString("requestId"))
        assertEquals(true, saved.getBoolean("stored"))
        val stored = tv.activity.getSharedPreferences("velletro-account", Context.MODE_PRIVATE).all.values
        assertFalse(stored.joinToString().contains("Ann"))
        tv.controller.pause().stop().destroy()

        val next = Tv()
        val restored = next.ask("""{"action":"accountRestore","requestId":"a-2"}""") { it.optString("type") == "accountRestore" }
        assertEquals("a-2", restored.getString("requestId"))
        assertEquals("Ann", restored.getJSONObject("account").getString("name"))
    }

    @Test
    fun requestsFollowTheRules() {
        assertTrue(answer("""{"action":"accountRestore","requestId":"a-1"}""").isNull("account"))
        tv.send("""{"action":"accountRestore","requestId":""}""")
        tv.send("""{"action":"accountRestore","requestId":"a 2"}""")
        val saved = answer("""{"action":"accountSave","requestId":"a-3","account":"Ann"}""")
        assertEquals(listOf("a-3"), tv.received.map { it.getString("requestId") })
        assertEquals(false, saved.getBoolean("stored"))
        assertFalse(saved.has("error"))
    }

    @Test
    fun aFailingKeyStoreAnswersSecureStoreUnavailable() {
        Security.removeProvider("AndroidKeyStore")
        try {
            val saved = answer("""{"action":"accountSave","requestId":"a-1","account":{"name":"Ann"}}""")
            assertEquals(false, saved.getBoolean("stored"))
            assertEquals("secure-store-unavailable", saved.getString("error"))
        } finally {
            AndroidKeyStoreStandIn.install()
        }
    }
}
