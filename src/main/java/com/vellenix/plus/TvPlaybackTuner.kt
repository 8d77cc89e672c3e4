/*
 * Builds the player pieces (load control, track selectors, renderers, codec ordering and media
 * source factory) tuned to the device class that TvDeviceCompat and TvPerformanceProfiles report.
 * It also answers display capability questions and rewrites live channel URLs. Most builders read
 * device flags each time they run, so results follow whatever those helpers report at call time.
 * The apply* methods change a selector the caller already owns, on top of its current parameters.
 * The URL helpers are pure string functions and share only the two path regexes.
 */
package com.vellenix.plus

import android.app.ActivityManager
import android.content.Context
import android.view.WindowManager
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory

object TvPlaybackTuner {

    /**
     * A device counts as low RAM if any single signal says so: the platform flag, a memory class
     * of 256 MB or less, the detected profile, or a fragile video codec.
     */
    private fun isLowRamDevice(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val profile = TvPerformanceProfiles.detect(context)
            am.isLowRamDevice ||
                am.memoryClass <= 256 ||
                profile.lowSpec ||
                TvDeviceCompat.hasFragileVideoCodec()
        } catch (_: Throwable) {
            // If any lookup throws, the device is treated as low RAM, so the smaller buffer sizes
            // are chosen.
            true
        }
    }

    fun buildLoadControl(
        context: Context,
        forLive: Boolean = false,
        forWarm: Boolean = false,
        forVod4k: Boolean = false
    ): DefaultLoadControl {
        val lowRam = isLowRamDevice(context)
        val legacyMxq = TvDeviceCompat.isLegacyLowMemoryMxq()
        // The branches run in order, so warm wins over vod4k and vod4k wins over live when several
        // flags are set. The four values are min buffer, max buffer, buffer for playback, and
        // buffer after rebuffer, all in ms.
        val (minMs, maxMs, bufferForPlaybackMs, bufferAfterRebufferMs) = when {
            forWarm && legacyMxq -> intArrayOf(500, 1_600, 300, 650)
            forWarm -> intArrayOf(800, 3_000, 500, 900)
            forVod4k && legacyMxq -> intArrayOf(4_000, 18_000, 1_500, 3_000)
            forVod4k && lowRam -> intArrayOf(8_000, 32_000, 2_500, 5_000)
            forVod4k -> intArrayOf(12_000, 48_000, 3_000, 6_000)
            forLive && legacyMxq -> intArrayOf(1_500, 6_500, 650, 1_500)
            forLive && lowRam -> intArrayOf(2_000, 8_000, 800, 1_800)
            forLive -> intArrayOf(2_500, 10_000, 1_000, 2_200)
            legacyMxq -> intArrayOf(3_000, 12_000, 1_100, 2_600)
            lowRam -> intArrayOf(4_000, 16_000, 1_500, 3_500)
            else -> intArrayOf(6_000, 24_000, 2_000, 4_500)
        }
        // Only legacy and low RAM devices get a byte cap, e.g. a low RAM live stream gets 24 MiB.
        // The else branch passes C.LENGTH_UNSET, so DefaultLoadControl uses its own default target
        // based on the selected tracks.
        val targetBufferBytes = when {
            legacyMxq && forWarm -> 4 * 1024 * 1024
            legacyMxq && forLive -> 14 * 1024 * 1024
            legacyMxq && forVod4k -> 24 * 1024 * 1024
            legacyMxq -> 16 * 1024 * 1024
            lowRam && forWarm -> 6 * 1024 * 1024
            lowRam && forLive -> 24 * 1024 * 1024
            lowRam && forVod4k -> 40 * 1024 * 1024
            lowRam -> 24 * 1024 * 1024
            else -> C.LENGTH_UNSET
        }
        // The rebuffer value is clamped to the min buffer because DefaultLoadControl rejects an
        // after-rebuffer value larger than the min buffer. For example, warm on legacy gives 650
        // vs 500, so 500 is used, and plain warm gives 900 vs 800, so 800 is used. Prioritizing
        // time means the duration thresholds still apply once the byte target is reached.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                minMs,
                maxMs,
                bufferForPlaybackMs,
                minOf(bufferAfterRebufferMs, minMs)
            )
            .setTargetBufferBytes(targetBufferBytes)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }

    /**
     * Returns width, height and max bitrate. If allow4k is set and Full HD is not preferred, the
     * caps are 4096x2160 with no bitrate limit. If Full HD is preferred, the caps are 1080p at 20
     * Mbps. Otherwise, for example allow4k=false on a capable device, the caps are 1080p at 25
     * Mbps.
     */
    private fun maxVideoConstraints(allow4k: Boolean): Triple<Int, Int, Int> =
        when {
            allow4k && !TvDeviceCompat.shouldPreferFullHdPlayback() ->
                Triple(4096, 2160, Int.MAX_VALUE)
            TvDeviceCompat.shouldPreferFullHdPlayback() ->
                Triple(1920, 1080, 20_000_000)
            else ->
                Triple(1920, 1080, 25_000_000)
        }

    fun buildTrackSelector(
        context: Context,
        subtitlesEnabled: Boolean = false,
        allow4k: Boolean = true
    ): DefaultTrackSelector {
        // With both exceed flags false, a renderer gets no track when no track fits its
        // capabilities or the size and bitrate caps. The viewport is also limited to the physical
        // display size.
        return DefaultTrackSelector(context).apply {
            val (maxWidth, maxHeight, maxBitrate) = maxVideoConstraints(allow4k)
            setParameters(
                buildUponParameters()
                    .setPreferredTextLanguage("pt")
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
                    .setForceHighestSupportedBitrate(false)
                    .setTunnelingEnabled(false)
                    .setViewportSizeToPhysicalDisplaySize(context, true)
                    .setMaxVideoBitrate(maxBitrate)
                    .setMaxVideoSize(maxWidth, maxHeight)
                    .build()
            )
        }
    }

    /** VOD 4K: tetos de resolução e bitrate por hardware, com fallback Full HD opcional. */
    fun buildVod4kTrackSelector(
        context: Context,
        subtitlesEnabled: Boolean = false,
        forceFullHdFallback: Boolean = false
    ): DefaultTrackSelector {
        // Setting forceFullHdFallback caps at 1080p but allows 30 Mbps, even on devices that
        // prefer Full HD, because that branch is checked first. A Full HD preference alone gives
        // 20 Mbps, and neither flag gives 4096x2160 with no bitrate limit.
        return DefaultTrackSelector(context).apply {
            val preferFullHd = forceFullHdFallback || TvDeviceCompat.shouldPreferFullHdPlayback()
            val maxWidth = if (preferFullHd) 1920 else 4096
            val maxHeight = if (preferFullHd) 1080 else 2160
            val maxBitrate = when {
                forceFullHdFallback -> 30_000_000
                TvDeviceCompat.shouldPreferFullHdPlayback() -> 20_000_000
                else -> Int.MAX_VALUE
            }
            setParameters(
                buildUponParameters()
                    .setPreferredTextLanguage("pt")
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
                    .setForceHighestSupportedBitrate(false)
                    .setTunnelingEnabled(false)
                    .setViewportSizeToPhysicalDisplaySize(context, true)
                    .setMaxVideoBitrate(maxBitrate)
                    .setMaxVideoSize(maxWidth, maxHeight)
                    .build()
            )
        }
    }

    /**
     * A null selector does nothing. Because the parameters build on the selector's current ones,
     * settings not listed here, such as the viewport, are kept.
     */
    fun applyLive4kProfile(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean = false) {
        selector ?: return
        // If setting the parameters throws, the error is swallowed and the selector keeps its
        // previous parameters.
        runCatching {
            val preferFullHd = TvDeviceCompat.shouldPreferFullHdPlayback()
            selector.setParameters(
                selector.buildUponParameters()
                    .setPreferredTextLanguage("pt")
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
                    .setForceHighestSupportedBitrate(false)
                    .setTunnelingEnabled(false)
                    .setMaxVideoBitrate(if (preferFullHd) 20_000_000 else Int.MAX_VALUE)
                    .setMaxVideoSize(
                        if (preferFullHd) 1920 else 4096,
                        if (preferFullHd) 1080 else 2160
                    )
                    .build()
            )
        }
    }

    fun applyVod4kProfile(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean = false) {
        applyLive4kProfile(selector, subtitlesEnabled)
    }

    fun applyVodFullHdFallback(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean = false) {
        applyFullHdFallback(selector, subtitlesEnabled)
    }

    fun applyLiveFullHdFallback(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean = false) {
        applyFullHdFallback(selector, subtitlesEnabled)
    }

    /**
     * Both public fallbacks end here. Video is capped at 1920x1080, at 20 Mbps on legacy
     * low-memory devices and 30 Mbps otherwise. Failures are swallowed in the same way as in
     * applyLive4kProfile.
     */
    private fun applyFullHdFallback(selector: DefaultTrackSelector?, subtitlesEnabled: Boolean) {
        selector ?: return
        runCatching {
            selector.setParameters(
                selector.buildUponParameters()
                    .setPreferredTextLanguage("pt")
                    .setSelectUndeterminedTextLanguage(false)
                    .setIgnoredTextSelectionFlags(0)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .setAllowAudioMixedMimeTypeAdaptiveness(true)
                    .setExceedRendererCapabilitiesIfNecessary(false)
                    .setExceedVideoConstraintsIfNecessary(false)
                    .setForceHighestSupportedBitrate(false)
                    .setTunnelingEnabled(false)
                    .setMaxVideoBitrate(if (TvDeviceCompat.isLegacyLowMemoryMxq()) 20_000_000 else 30_000_000)
                    .setMaxVideoSize(1920, 1080)
                    .build()
            )
        }
    }

    /**
     * The device family is read once, when the selector is built, and the lambda reuses it for
     * every query.
     */
    private fun deviceCodecSelector(): MediaCodecSelector {
        val family = TvDeviceCompat.playbackFamily()
        return MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
            val candidates = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mimeType,
                requiresSecureDecoder,
                requiresTunnelingDecoder
            )
            // Audio decoders and single-candidate lists come back in the default order. The
            // selector only reorders the list and never removes a decoder, so fallback can still
            // reach every candidate.
            if (candidates.size <= 1 || !mimeType.startsWith("video/", ignoreCase = true)) {
                candidates
            } else {
                // The sort is by ascending score, with ties broken by lowercase name. The sort is
                // stable, so equal names keep their default order.
                candidates.sortedWith(
                    compareBy<MediaCodecInfo> { codecScore(family, mimeType, it) }
                        .thenBy { it.name.lowercase() }
                )
            }
        }
    }

    // Menor pontuação = decoder preferido na ordenação.
    private fun codecScore(
        family: TvDeviceCompat.PlaybackFamily,
        mimeType: String,
        info: MediaCodecInfo
    ): Int {
        // The name is lowercased before token matching, so every token passed to hasCodecToken
        // must be lowercase.
        val name = info.name.lowercase()
        val isPlatformSoftware = info.softwareOnly ||
            name.startsWith("omx.google") ||
            name.startsWith("c2.android")
        val isVendorHardware = info.hardwareAccelerated && !isPlatformSoftware
        val isRockchip = hasCodecToken(name, "rockchip", "omx.rk", "c2.rk", ".rk.")
        val isAllwinner = hasCodecToken(name, "allwinner", "sunxi", "cedar", "omx.aw", "c2.aw")
        val isAmlogic = hasCodecToken(name, "amlogic", "amvdec", "c2.amlogic", "omx.amlogic")
        val isVendorNamedByName = name.startsWith("omx.ms")
        val isAvc = mimeType.equals(MimeTypes.VIDEO_H264, ignoreCase = true)
        val isHevc = mimeType.equals(MimeTypes.VIDEO_H265, ignoreCase = true)

        // A family-matching name token is checked first and scores 0 even if the decoder is
        // software. For example, on BTV_B13_AMLOGIC_S905X4 a hardware decoder named omx.ms...
        // skips the 5 and 8 branches and scores 20, while c2.android.hevc.decoder scores 40.
        return when (family) {
            TvDeviceCompat.PlaybackFamily.BTV_B13_AMLOGIC_S905X4 -> when {
                isAmlogic -> 0
                isAvc && isVendorHardware && !isVendorNamedByName -> 5
                isHevc && isVendorHardware && !isVendorNamedByName -> 5
                isVendorHardware && !isVendorNamedByName -> 8
                isVendorNamedByName -> 20
                isPlatformSoftware -> 40
                else -> 30
            }
            TvDeviceCompat.PlaybackFamily.MXQ_ROCKCHIP_RK3128,
            TvDeviceCompat.PlaybackFamily.MXQ_ROCKCHIP_RK322X,
            TvDeviceCompat.PlaybackFamily.MXQ_ROCKCHIP_RK33XX,
            TvDeviceCompat.PlaybackFamily.MXQ_ROCKCHIP_RK35XX -> when {
                isRockchip -> 0
                isVendorHardware -> 8
                isPlatformSoftware -> {
                    // On these two families, software HEVC scores 60, so it sorts after
                    // unclassified decoders at 30. Software decoders for other formats score 40.
                    if (isHevc && family in setOf(
                            TvDeviceCompat.PlaybackFamily.MXQ_ROCKCHIP_RK3128,
                            TvDeviceCompat.PlaybackFamily.MXQ_ROCKCHIP_RK322X
                        )
                    ) {
                        60
                    } else {
                        40
                    }
                }
                else -> 30
            }
            TvDeviceCompat.PlaybackFamily.MXQ_ALLWINNER_H3,
            TvDeviceCompat.PlaybackFamily.MXQ_ALLWINNER_H6 -> when {
                isAllwinner -> 0
                isVendorHardware -> 8
                isPlatformSoftware -> {
                    if (isHevc && family == TvDeviceCompat.PlaybackFamily.MXQ_ALLWINNER_H3) 65 else 40
                }
                else -> 30
            }
            TvDeviceCompat.PlaybackFamily.MXQ_AMLOGIC_S905,
            TvDeviceCompat.PlaybackFamily.MXQ_AMLOGIC_S905W,
            TvDeviceCompat.PlaybackFamily.MXQ_AMLOGIC_S905X,
            TvDeviceCompat.PlaybackFamily.MXQ_AMLOGIC_S905X2_X3,
            TvDeviceCompat.PlaybackFamily.MXQ_AMLOGIC_S912,
            TvDeviceCompat.PlaybackFamily.MXQ_AMLOGIC_OTHER -> when {
                isAmlogic -> 0
                isVendorHardware && !isVendorNamedByName -> 8
                isVendorNamedByName -> 20
                isPlatformSoftware -> 40
                else -> 30
            }
            // The generic family has no vendor token, so any vendor hardware decoder scores 5,
            // ahead of unclassified decoders at 25.
            TvDeviceCompat.PlaybackFamily.MXQ_GENERIC -> when {
                isVendorHardware -> 5
                isPlatformSoftware -> 40
                else -> 25
            }
            else -> 10
        }
    }

    /**
     * This is a plain substring test, so a token can match anywhere in the decoder name.
     */
    private fun hasCodecToken(name: String, vararg tokens: String): Boolean =
        tokens.any { name.contains(it) }

    fun buildRenderersFactory(context: Context): DefaultRenderersFactory =
        DefaultRenderersFactory(context).apply {
            // Decoder fallback and disabled extension renderers apply on every device. The
            // settings inside the if block apply only where a fragile video codec is reported.
            setEnableDecoderFallback(true)
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            if (TvDeviceCompat.hasFragileVideoCodec()) {
                if (TvDeviceCompat.shouldForceAsyncCodecQueueing()) {
                    // Each tweak is wrapped on its own, so a failure in one does not stop the
                    // others from being applied.
                    runCatching { forceEnableMediaCodecAsynchronousQueueing() }
                }
                runCatching { setMediaCodecSelector(deviceCodecSelector()) }
                // Legacy low-memory devices get a 1,200 ms joining window, and other fragile-codec
                // devices get 2,500 ms.
                val joiningWindowMs = if (TvDeviceCompat.isLegacyLowMemoryMxq()) 1_200L else 2_500L
                runCatching { setAllowedVideoJoiningTimeMs(joiningWindowMs) }
            }
        }

    fun buildMediaSourceFactory(
        context: Context,
        dataSourceFactory: DataSource.Factory,
        forLive: Boolean = false
    ): DefaultMediaSourceFactory {
        // The default factory is used unless the TS workarounds are requested, or the stream is
        // live on a device reporting leanback.
        if (!TvDeviceCompat.shouldUseBrokenTsWorkarounds() &&
            (!forLive || !FireTvCompat.hasLeanback(context))
        ) {
            return DefaultMediaSourceFactory(dataSourceFactory)
        }
        // These flags let the TS reader treat non-IDR keyframes as sync points and find
        // access-unit boundaries without relying on delimiters.
        val extractorsFactory = DefaultExtractorsFactory().apply {
            setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                    DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
            )
        }
        return DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)
    }

    /**
     * The context parameter is not read. The result depends only on the device flag.
     */
    fun videoChangeFrameRateStrategy(context: Context): Int =
        if (TvDeviceCompat.shouldDisableAutomaticFrameRateSwitch()) {
            C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF
        } else {
            C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS
        }

    fun shouldRetainCodecInForeground(context: Context): Boolean =
        !TvDeviceCompat.hasFragileVideoCodec()

    /** True when the display supports HDR output or offers a 4K mode. */
    fun shouldPreferHdrCapableSurface(context: Context): Boolean =
        supportsHdrOutput(context) || supports4kOutput(context)

    /**
     * Returns false when there is no WindowManager, when the display has no HDR capabilities or an
     * empty type list, or when any call throws.
     */
    fun supportsHdrOutput(context: Context): Boolean =
        runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val hdr = wm?.defaultDisplay?.hdrCapabilities
            hdr != null && hdr.supportedHdrTypes.isNotEmpty()
        }.getOrElse { false }

    fun supports4kOutput(context: Context): Boolean =
        runCatching {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
            val display = wm?.defaultDisplay ?: return@runCatching false
            // Using max and min of the dimensions accepts both landscape and portrait modes, so
            // 3840x2160 and 2160x3840 both count as 4K.
            display.supportedModes.any { mode ->
                maxOf(mode.physicalWidth, mode.physicalHeight) >= 3840 &&
                    minOf(mode.physicalWidth, mode.physicalHeight) >= 2160
            }
        }.getOrElse { false }

    // Códigos de erro de decoder (faixa 4001..4006) do PlaybackException.
    fun isVideoDecoderFailure(error: PlaybackException): Boolean = when (error.errorCode) {
        // Any code outside these six values returns false.
        4001,
        4002,
        4003,
        4004,
        4005,
        4006 -> true
        else -> false
    }

    // ── Fallbacks de URL Xtream (player ao vivo) ──

    private val xtreamLivePath = Regex("^(.*?)/live/([^/]+)/([^/]+)/([0-9]+)(?:\\.([A-Za-z0-9]+))?$")
    /**
     * Captures the scheme and host, exactly three path segments and a numeric id, plus an optional
     * alphanumeric extension. A /live/ URL has four segments after the host, so it never matches
     * this pattern.
     */
    private val xtreamLegacyPath = Regex("^(https?://[^/]+)/([^/]+)/([^/]+)/([0-9]+)(?:\\.([A-Za-z0-9]+))?$")

    /**
     * Troca o caminho XUI: "/live/u/p/123.ts" vira "/u/p/123.ts" e o inverso. A query fica como
     * está; null quando a URL não é de canal Xtream.
     */
    fun convertXuiDirectPathVariant(url: String): String? {
        // Without a "?", the query is empty and the trimmed URL is treated as the whole path.
        val path = url.trim().substringBefore("?")
        val query = url.trim().substringAfter("?", "")
        val converted = xtreamLivePath.matchEntire(path)?.let { m ->
            val (base, user, pass, id, ext) = m.destructured
            "$base/$user/$pass/$id" + if (ext.isNotBlank()) ".$ext" else ""
        } ?: xtreamLegacyPath.matchEntire(path)?.let { m ->
            val (base, user, pass, id, ext) = m.destructured
            if (user.equals("live", true) || user.equals("movie", true) || user.equals("series", true)) null
            else "$base/live/$user/$pass/$id" + if (ext.isNotBlank()) ".$ext" else ""
        } ?: return null
        // The original query is appended again only if it is not blank.
        return if (query.isBlank()) converted else "$converted?$query"
    }

    /**
     * Variantes do mesmo canal Xtream na ordem: .m3u8, .ts, sem extensão, caminho legado .ts.
     * A URL de entrada não entra na lista.
     */
    fun buildXuiFallbackUrls(url: String): List<String> {
        val raw = url.trim()
        // Only /live/ URLs produce variants. Legacy-path URLs, or URLs with a non-numeric id,
        // return an empty list.
        val m = xtreamLivePath.matchEntire(raw.substringBefore("?")) ?: return emptyList()
        val (base, user, pass, id, _) = m.destructured
        val live = "$base/live/$user/$pass/$id"
        return listOf("$live.m3u8", "$live.ts", live, "$base/$user/$pass/$id.ts")
            .filter { it != raw }
            .distinct()
    }
}
