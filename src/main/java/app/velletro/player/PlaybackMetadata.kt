/*
 * Labels a video format's dynamic range. Dolby Vision comes from the MIME type or codec prefixes,
 * otherwise the colour transfer decides. PQ counts as HDR10 only when static HDR metadata exists,
 * and unknown transfers give null.
 */
package app.velletro.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import java.util.Locale

fun playbackDynamicRange(format: Format): String? {
    if (format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION) return "Dolby Vision"
    if (format.codecs.orEmpty().split(',').any { it.trim().substringBefore('.').lowercase(Locale.ROOT) in setOf("dvh1", "dvhe", "dva1", "dav1") }) return "Dolby Vision"
    return when (format.colorInfo?.colorTransfer) {
        C.COLOR_TRANSFER_HLG -> "HLG"
        C.COLOR_TRANSFER_ST2084 -> if (format.colorInfo?.hdrStaticInfo != null) "HDR10" else "PQ"
        C.COLOR_TRANSFER_SDR -> "SDR"
        else -> null
    }
}
