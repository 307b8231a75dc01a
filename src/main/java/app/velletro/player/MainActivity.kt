/*
 * Hosts a web interface in a WebView laid over a native video PlayerView, and links the two
 * through a web message listener. JSON commands from the page pass through handle to the player,
 * the remote-management server, the account vault or Android services. Replies, key events and
 * visibility changes go back through send, which uses the reply proxy captured on the "ready"
 * command. Until "ready" arrives, reply is null, so send drops messages and remote keys fall
 * through to the WebView. Lifecycle callbacks keep foreground, playback and the remote server in
 * step.
 */
package app.velletro.player

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.ui.PlayerView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Stays null when the WebView lacks message-listener support, so every later use is null-safe.
     */
    private var browser: WebView? = null
    private var playback: AndroidPlayer? = null
    /**
     * Reply channel to the page's main frame, set only by "ready" and cleared in onDestroy; while
     * it is null, send does nothing and Back closes the activity.
     */
    private var reply: JavaScriptReplyProxy? = null
    private var foreground = false
    /**
     * Volatile because the input connection callback reads it as well as the UI thread.
     */
    @Volatile private var editing = false
    /**
     * Last seen keyboard visibility, kept so the insets listener can detect the keyboard going
     * from shown to hidden.
     */
    private var keyboardVisible = false
    /**
     * Created on first use; everything the server emits goes to the page through send.
     */
    private val management by lazy { AndroidRemoteServer(assets, ::send) }
    private val accountVault by lazy { AccountVault(this) }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val web = object : WebView(this) {
            // Mapped remote keys are consumed by dispatchRemoteKey; only the rest get the
            // WebView's normal handling.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                return dispatchRemoteKey(event) || super.dispatchKeyEvent(event)
            }

            override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
                // Wraps the WebView's own connection so IME action keys can end an edit.
                val baseConnection = super.onCreateInputConnection(outAttrs) ?: return null
                return object : InputConnectionWrapper(baseConnection, false) {
                    override fun performEditorAction(actionCode: Int): Boolean {
                        // Only go, search, send and done, and only while editing, are intercepted;
                        // every other action passes through unchanged.
                        if (!editing || actionCode !in setOf(
                                EditorInfo.IME_ACTION_GO,
                                EditorInfo.IME_ACTION_SEARCH,
                                EditorInfo.IME_ACTION_SEND,
                                EditorInfo.IME_ACTION_DONE,
                            )
                        ) {
                            return super.performEditorAction(actionCode)
                        }
                        // Commits any pending composition so the field keeps its text, then
                        // confirms the edit on the UI thread; returning true consumes the action.
                        super.finishComposingText()
                        runOnUiThread { finishEditing(true) }
                        return true
                    }
                }
            }
        }
        browser = web
        // The keyboard closing while editing counts as a cancel; the insets are returned
        // unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(web) { _, insets ->
            val visible = insets.isVisible(WindowInsetsCompat.Type.ime())
            if (keyboardVisible && !visible && editing) finishEditing(false)
            keyboardVisible = visible
            insets
        }
        // Without this feature the page cannot reach the app, so a plain message replaces the UI,
        // and playback and the listener are never set up.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            web.destroy()
            browser = null
            setContentView(TextView(this).apply {
                text = "Update Android System WebView in the emulator, then reopen VelleTro."
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(0xFF000000.toInt())
                textSize = 24f
                setPadding(48, 48, 48, 48)
            })
            return
        }
        // Has no controller and cannot take focus, so every key reaches the WebView and the page
        // draws all controls.
        val playerView = PlayerView(this).apply {
            useController = false
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setBackgroundColor(0xFF000000.toInt())
        }
        playback = AndroidPlayer(this, playerView, ::send)
        // The player is added first and the WebView on top; the transparent WebView background
        // lets the video show through.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            addView(playerView, FrameLayout.LayoutParams(-1, -1))
            addView(web, FrameLayout.LayoutParams(-1, -1))
        })
        web.setBackgroundColor(0)
        // Blocks file, content and mixed-content access, pop-up windows and zoom.
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }
        web.setInitialScale(0)
        WebView.setWebContentsDebuggingEnabled(false)
        // Serves packaged assets under /assets/ on the appassets https origin, which is the only
        // origin the message listener accepts.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        web.webViewClient = AppWebViewClient(assetLoader)
        // Messages are handled only from the main frame of the app origin; any exception while
        // parsing or handling is reported to the page as a player error carrying the current
        // session, or 0 when there is no player.
        WebViewCompat.addWebMessageListener(
            web,
            "VelleTroAndroid",
            setOf("https://appassets.androidplatform.net"),
        ) { _, message, origin, isMainFrame, replyProxy ->
            if (isMainFrame && origin.isAppOrigin()) {
                try {
                    // Null data becomes an empty string, which JSONObject rejects, so it ends in
                    // the catch below.
                    handle(JSONObject(message.data ?: ""), replyProxy)
                } catch (e: Exception) {
                    send(
                        JSONObject()
                            .put("type", "player")
                            .put("session", playback?.session ?: 0L)
                            .put("event", "error")
                            .put("code", "ANDROID_COMMAND_FAILED"),
                    )
                }
            }
        }
        // Before "ready" Back closes the activity; while editing it cancels the edit; otherwise it
        // is forwarded as the same key pair that ESCAPE produces.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    reply == null -> finish()
                    editing -> finishEditing(false)
                    else -> {
                        sendKey(10009, "keydown")
                        sendKey(10009, "keyup")
                    }
                }
            }
        })
        // Focus goes to the WebView so remote keys reach dispatchRemoteKey.
        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")
        web.requestFocus()
    }

    /**
     * Commands are ignored when there is no player. Actions outside the fixed list run only when
     * their session equals player.session; with session 5 active, a "seek" tagged 4 is dropped.
     */
    private fun handle(command: JSONObject, replyProxy: JavaScriptReplyProxy) {
        val player = playback ?: return
        when (command.optString("action")) {
            "ready" -> {
                // The page may load after a pause or after playback started, so it is sent the
                // current visibility and player state right away.
                reply = replyProxy
                send(JSONObject().put("type", "visibility").put("hidden", !foreground))
                player.publishState()
            }

            "remote:start" -> management.handle(command)
            "remote:response" -> management.handle(command)
            "remote:stop" -> management.handle(command)
            "accountRestore" -> accountRestore(command)
            "accountSave" -> accountSave(command)
            "subscriptions" -> try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.vendor.example/#abonnements")))
            } catch (e: ActivityNotFoundException) {
                // No app can open the link.
            }
            "mute" -> player.setMuted(command.optBoolean("muted"))
            "fit" -> player.setFit(command.optString("fit"))
            "editing" -> setEditing(command.optBoolean("value"))
            "volume" -> {
                // Only the sign matters: a delta of 0.5 or 3 both raise one step; a zero delta
                // does nothing.
                val delta = command.optDouble("delta").takeUnless { it == 0.0 } ?: return
                val direction = if (delta > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER
                val audio = getSystemService(AUDIO_SERVICE) as AudioManager
                audio.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    direction,
                    AudioManager.FLAG_SHOW_UI,
                )
                return
            }
            "play" -> player.play(command, foreground)
            "exit" -> finish()
            else -> if (command.optLong("session") == player.session) when (command.optString("action")) {
                "pause" -> player.pause()
                "track" -> player.selectTrack(
                    command.optString("kind"),
                    if (command.isNull("index")) null else command.optInt("index", -1),
                    command.optLong("revision", -1),
                )
                "seek" -> player.seek(command.optDouble("seconds"))
                "suspend" -> player.suspendPlayback()
                "resume" -> if (foreground) player.resumePlayback()
                "restore" -> if (foreground) player.restore()
                "stop" -> player.stop()
            }
        }
    }

    /**
     * Repeated calls with the same value do nothing. Showing the keyboard is posted to run after
     * the current event, and re-checks editing and foreground, because either may have changed by
     * then; hiding happens at once.
     */
    private fun setEditing(value: Boolean) {
        if (editing == value) return
        editing = value
        val target = browser ?: return
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (value) target.post {
            if (editing && foreground) {
                target.requestFocus()
                inputManager.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
            }
        } else {
            inputManager.hideSoftInputFromWindow(target.windowToken, 0)
        }
    }

    /**
     * Does nothing when not editing, so onPause and Back may call it freely. It ends the edit,
     * then sends a keydown/keyup pair whose code tells the page whether the edit was confirmed or
     * cancelled.
     */
    private fun finishEditing(confirmed: Boolean) {
        if (!editing) return
        setEditing(false)
        val code = if (confirmed) 65376 else 65385
        sendKey(code, "keydown")
        sendKey(code, "keyup")
    }

    private fun accountRestore(command: JSONObject) {
        val requestId = command.optString("requestId")
        // The requestId must be 1 to 64 letters, digits or hyphens or the request is silently
        // ignored; it is echoed so the page can match the reply.
        if (requestId.length !in 1..64 || !requestId.all { it.isLetterOrDigit() || it == '-' }) return
        // The vault runs off the UI thread and the reply is posted back to it; no stored account
        // becomes JSON null, and a failure adds an error field.
        thread(name = "velletro-account-restore") {
            val response = JSONObject().put("type", "accountRestore").put("requestId", requestId)
            try {
                response.put("account", accountVault.restore() ?: JSONObject.NULL)
            } catch (e: Exception) {
                response.put("error", "secure-store-unavailable")
            }
            runOnUiThread { send(response) }
        }
    }

    private fun accountSave(command: JSONObject) {
        val requestId = command.optString("requestId")
        if (requestId.length !in 1..64 || !requestId.all { it.isLetterOrDigit() || it == '-' }) return
        // Read before the thread starts; a missing or non-object account yields stored false
        // without touching the vault.
        val account = command.optJSONObject("account")
        thread(name = "velletro-account-save") {
            val response = JSONObject().put("type", "accountSave").put("requestId", requestId)
            try {
                response.put("stored", account != null && accountVault.save(account))
            } catch (e: Exception) {
                response.put("stored", false).put("error", "secure-store-unavailable")
            }
            runOnUiThread { send(response) }
        }
    }

    private fun dispatchRemoteKey(event: KeyEvent): Boolean {
        if (reply == null) return false
        // While editing, arrows and Enter stay with the WebView so the focused field handles them.
        if (editing && event.keyCode in setOf(
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
            )
        ) return false
        // Android key codes mapped to the key codes the web page expects.
        val code = when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER -> 13
            KeyEvent.KEYCODE_ESCAPE -> 10009
            KeyEvent.KEYCODE_DPAD_LEFT -> 37
            KeyEvent.KEYCODE_DPAD_UP -> 38
            KeyEvent.KEYCODE_DPAD_RIGHT -> 39
            KeyEvent.KEYCODE_DPAD_DOWN -> 40
            KeyEvent.KEYCODE_MEDIA_PLAY -> 415
            KeyEvent.KEYCODE_MEDIA_PAUSE -> 19
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> 10252
            KeyEvent.KEYCODE_MEDIA_STOP -> 413
            KeyEvent.KEYCODE_MEDIA_NEXT -> 10233
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> 10232
            KeyEvent.KEYCODE_MEDIA_REWIND -> 412
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> 417
            KeyEvent.KEYCODE_CHANNEL_UP -> 427
            KeyEvent.KEYCODE_CHANNEL_DOWN -> 428
            KeyEvent.KEYCODE_PROG_RED -> 403
            KeyEvent.KEYCODE_PROG_GREEN -> 404
            KeyEvent.KEYCODE_PROG_YELLOW -> 405
            KeyEvent.KEYCODE_PROG_BLUE -> 406
            else -> return false
        }
        // Other actions on a mapped key are consumed without being forwarded; auto-repeated
        // presses are flagged through repeatCount.
        if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
            sendKey(
                code,
                if (event.action == KeyEvent.ACTION_DOWN) "keydown" else "keyup",
                event.repeatCount > 0,
            )
        }
        return true
    }

    private fun sendKey(code: Int, action: String, repeat: Boolean = false) {
        send(
            JSONObject()
                .put("type", "key")
                .put("code", code)
                .put("action", action)
                .put("repeat", repeat),
        )
    }

    /**
     * Does nothing before "ready" and after onDestroy.
     */
    fun send(message: JSONObject) {
        reply?.postMessage(message.toString())
    }

    /**
     * Playback is restored and the page told it is visible; the system bars are hidden again
     * because they can reappear while away.
     */
    override fun onResume() {
        super.onResume()
        foreground = true
        browser?.resumeTimers()
        browser?.onResume()
        management.resume()
        playback?.restore()
        send(JSONObject().put("type", "visibility").put("hidden", false))
        hideSystemBars()
    }

    override fun onPause() {
        // foreground is cleared first, so a pending keyboard show and later resume or restore
        // commands are refused; the edit is cancelled before the page hears it is hidden.
        foreground = false
        finishEditing(false)
        management.suspend()
        send(JSONObject().put("type", "visibility").put("hidden", true))
        playback?.suspendPlayback()
        browser?.onPause()
        browser?.pauseTimers()
        super.onPause()
    }

    override fun onDestroy() {
        // reply is cleared before the player stops, so messages emitted during shutdown are
        // dropped; the WebView is detached from its parent before destroy.
        management.stop()
        reply = null
        playback?.stop()
        playback = null
        browser?.apply {
            (parent as? ViewGroup)?.removeView(this)
            destroy()
        }
        browser = null
        super.onDestroy()
    }

    private fun hideSystemBars() {
        // API 30 and above use the insets controller, where a swipe shows the bars briefly; older
        // versions use immersive-sticky flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
