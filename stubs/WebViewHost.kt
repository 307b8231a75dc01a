/*
 * Stand-in for the system WebView (a browser engine these machines lack), as Robolectric shadows:
 * it reports the web message listener as supported, keeps the listener that the app adds so that
 * TvPage can deliver the page's messages to it, and as the engine does, lets the WebView take focus,
 * fill the space it is given and gives it a plain input connection. It runs no JavaScript; the
 * page itself is checked in a browser.
 */
package app.velletro.player.stubs

import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic @Implementation
        fun addWebMessageListener(
            webView: WebView,
            jsObjectName: String,
            allowedOriginRules: Set<String>,
            listener: WebViewCompat.WebMessageListener,
        ) {
            TvPage.attach(webView, listener)
        }
    }
}

@Implements(WebView::class)
class ShadowHostWebView : ShadowWebView() {
    /**
     * The browser engine makes its view focusable, so that it takes the remote's keys.
     */
    @Implementation
    override fun ensureProviderCreated() {
        super.ensureProviderCreated()
        realView.isFocusable = true
        realView.isFocusableInTouchMode = true
    }

    private val engine get() = (realView as WebView).PrivateAccess()

    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        engine.setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = engine.super_setFrame(left, top, right, bottom)

    @Implementation
    protected fun requestFocus(direction: Int, previouslyFocusedRect: Rect?) = engine.super_requestFocus(direction, previouslyFocusedRect)

    @Implementation
    protected fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection = BaseInputConnection(realView, false)
}

/**
 * The page's side of the listener: what the page sends, and what the app posts back to it.
 */
object TvPage {
    var webView: WebView? = null
        private set
    private var listener: WebViewCompat.WebMessageListener? = null
    val received = mutableListOf<JSONObject>()
    var onMessage: (String) -> Unit = {}

    private val replyProxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            received.add(JSONObject(message))
            onMessage(message)
        }

        override fun postMessage(arrayBuffer: ByteArray) = postMessage(String(arrayBuffer, Charsets.UTF_8))
    }

    fun attach(view: WebView, messageListener: WebViewCompat.WebMessageListener) {
        webView = view
        listener = messageListener
        received.clear()
    }

    fun send(data: String?, origin: String = "https://appassets.androidplatform.net", mainFrame: Boolean = true) {
        listener!!.onPostMessage(webView!!, WebMessageCompat(data), Uri.parse(origin), mainFrame, replyProxy)
    }
}
