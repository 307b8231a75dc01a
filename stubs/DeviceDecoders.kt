/*
 * Stand-in for the TV's media decoders (hardware these machines lack): registers pass-through H.264
 * and AAC decoders with Robolectric's MediaCodec and MediaCodecList shadows, so that ExoPlayer
 * reads, times and renders real streams. Robolectric clears them between runs: install each time.
 */
package app.velletro.player.stubs

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object DeviceDecoders {
    fun install() {
        // Video decoders name their colour formats; audio decoders have none.
        for ((mime, colors) in mapOf(
            MediaFormat.MIMETYPE_VIDEO_AVC to intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible),
            MediaFormat.MIMETYPE_AUDIO_AAC to null,
        )) {
            val name = "stand-in.decoder.$mime"
            ShadowMediaCodec.addDecoder(
                name,
                ShadowMediaCodec.CodecConfig(150_000, 150_000) { input, output -> output.put(input) },
            )
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                    .setCapabilities(
                        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format).setIsEncoder(false)
                            .setColorFormats(colors)
                            .build(),
                    )
                    .build(),
            )
        }
    }
}
