/*
 * Builds the renderer factory with decoder fallback on. Extension renderers are enabled only from
 * Android 8.0 (API 26) upward and stay off below that.
 */
package app.velletro.player

import android.content.Context
import android.os.Build
import androidx.media3.exoplayer.DefaultRenderersFactory

fun playbackRenderers(context: Context): DefaultRenderersFactory = DefaultRenderersFactory(context)
    .setEnableDecoderFallback(true)
    .setExtensionRendererMode(
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        } else {
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        },
    )
