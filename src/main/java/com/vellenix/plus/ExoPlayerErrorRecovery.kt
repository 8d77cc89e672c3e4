package com.vellenix.plus

import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import java.util.Locale

/** Classificação dos erros do ExoPlayer para a recuperação do player ao vivo. */
object ExoPlayerErrorRecovery {

    /**
     * Erro de decodificador ligado a Dolby Vision: a exceção do decoder nomeia o MIME
     * video/dolby-vision, ou a mensagem de alguma causa cita Dolby Vision (dvhe/dvh1/dvav).
     */
    fun isDolbyVisionRelatedError(error: PlaybackException): Boolean {
        var cause: Throwable? = error
        var depth = 0
        while (cause != null && depth < 8) {
            if (cause is MediaCodecRenderer.DecoderInitializationException &&
                cause.mimeType == MimeTypes.VIDEO_DOLBY_VISION
            ) return true
            val msg = cause.message.orEmpty().lowercase(Locale.ROOT)
            if (msg.contains("dolby-vision") || msg.contains("dolby vision") ||
                msg.contains("dvhe") || msg.contains("dvh1") || msg.contains("dvav")
            ) return true
            cause = cause.cause
            depth++
        }
        return false
    }
}
