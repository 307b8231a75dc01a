/*
 * Answers the WebView's requests from the packaged assets through the asset loader, and keeps
 * navigation on the app origin: links to other origins are not opened in the WebView.
 */
package app.velletro.player

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

class AppWebViewClient(private val assetLoader: WebViewAssetLoader) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    @Deprecated("Called below Android 5.0 only")
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(Uri.parse(url))

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !request.url.isAppOrigin()

    @Deprecated("Called below Android 7.0 only")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = !Uri.parse(url).isAppOrigin()
}

/**
 * True only for https://appassets.androidplatform.net with no explicit port.
 */
fun Uri.isAppOrigin(): Boolean = scheme == "https" && host == "appassets.androidplatform.net" && port == -1
