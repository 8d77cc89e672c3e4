/*
 * Sorts the running device into one PlaybackFamily by matching text tokens against Build fields
 * and a few kernel SoC files, then answers playback policy questions from that family. The
 * snapshot is gathered and normalized on first use, and the family is computed from it once and
 * logged. Every public query reads the cached family, so the file reads and regex matching run at
 * most once per published value. Inside detectFamily the checks run in a fixed order and the first
 * match wins, so reordering them changes which family a device gets.
 */
package com.vellenix.plus

import android.os.Build
import android.util.Log
import java.io.File
import java.util.Locale

internal object TvDeviceCompat {

    /**
     * DEFAULT means neither the BTV markers nor any box marker matched; the MXQ_* entries split
     * box devices by chip vendor and generation.
     */
    enum class PlaybackFamily {
        DEFAULT,
        BTV_B13_AMLOGIC_S905X4,
        MXQ_ROCKCHIP_RK3128,
        MXQ_ROCKCHIP_RK322X,
        MXQ_ROCKCHIP_RK33XX,
        MXQ_ROCKCHIP_RK35XX,
        MXQ_ALLWINNER_H3,
        MXQ_ALLWINNER_H6,
        MXQ_AMLOGIC_S905,
        MXQ_AMLOGIC_S905W,
        MXQ_AMLOGIC_S905X,
        MXQ_AMLOGIC_S905X2_X3,
        MXQ_AMLOGIC_S912,
        MXQ_AMLOGIC_OTHER,
        MXQ_GENERIC
    }

    /**
     * buildText holds the normalized Build fields plus SOC_MODEL, and extendedText the normalized
     * kernel files; detectFamily reads only allText.
     */
    internal data class HardwareSnapshot(
        val buildText: String,
        val extendedText: String,
        val allText: String
    )

    /**
     * PUBLICATION mode lets concurrent first readers each build a snapshot, but all of them see
     * the first one published; the first access blocks on file I/O.
     */
    private val snapshot by lazy(LazyThreadSafetyMode.PUBLICATION) {
        val buildText = listOf(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE,
            Build.PRODUCT,
            Build.BOARD,
            Build.HARDWARE,
            Build.ID,
            Build.DISPLAY,
            Build.FINGERPRINT,
            Build.SUPPORTED_ABIS.joinToString(" ")
        ).joinToString(" ")

        /**
         * Build.SOC_MODEL exists only from API 31; runCatching turns a throwing read into empty
         * text instead of failing the whole snapshot.
         */
        val socModel = if (Build.VERSION.SDK_INT >= 31) {
            runCatching { Build.SOC_MODEL }.getOrDefault("")
        } else {
            ""
        }

        // Kernel-exposed SoC identifier files, read with a size cap.
        val extendedText = listOf(
            "/proc/cpuinfo",
            "/sys/devices/soc0/soc_id",
            "/sys/devices/soc0/machine",
            "/sys/devices/soc0/family",
            "/sys/devices/soc0/revision"
        ).joinToString(" ") { readSmallSystemFile(it) }

        /**
         * Normalizing the parts and then the joined whole collapses separator runs, so allText is
         * single-space separated tokens.
         */
        val normalizedBuild = (buildText + " " + socModel).normalized()
        val normalizedExtended = extendedText.normalized()

        HardwareSnapshot(
            buildText = normalizedBuild,
            extendedText = normalizedExtended,
            allText = (normalizedBuild + " " + normalizedExtended).normalized()
        )
    }

    /**
     * The log call sits in its own runCatching so a failing Log cannot stop the detected family
     * from being cached.
     */
    private val family: PlaybackFamily by lazy(LazyThreadSafetyMode.PUBLICATION) {
        detectFamily(snapshot).also { detected ->
            runCatching {
                Log.i(
                    "TvDeviceCompat",
                    "profile=${detected.name} sdk=${Build.VERSION.SDK_INT} hw=${Build.HARDWARE} board=${Build.BOARD} abi=${Build.SUPPORTED_ABIS.joinToString(",")}"
                )
            }
        }
    }

    /**
     * Returns the file's lines joined by spaces, or "" when the file is missing, unreadable or
     * reading throws. The cap counts characters without line breaks, and the line that pushes the
     * total past 24,000 is dropped: lines of 20,000 and 5,000 characters keep only the first.
     */
    private fun readSmallSystemFile(path: String): String {
        return runCatching {
            val file = File(path)
            if (!file.isFile || !file.canRead()) return@runCatching ""
            file.bufferedReader().use { reader ->
                val builder = StringBuilder()
                var read = 0
                while (true) {
                    val line = reader.readLine() ?: break
                    read += line.length
                    if (read > 24_000) break
                    builder.append(line).append(' ')
                }
                builder.toString()
            }
        }.getOrDefault("")
    }

    /**
     * Example: "Amlogic S905X4 (SC2)" becomes "amlogic s905x4 sc2"; the characters _ + . - are
     * kept, so board names such as sc2_ah212 survive intact.
     */
    private fun String.normalized(): String = lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9_+.-]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    /**
     * The token must be bounded by a non-alphanumeric character or a string edge: "h3" matches in
     * "allwinner h3" but not in "h3q44", and "sc2" matches in "sc2_ah212" because underscore
     * counts as a boundary.
     */
    private fun String.containsToken(token: String): Boolean {
        val normalizedToken = token.lowercase(Locale.ROOT)
        return Regex("(^|[^a-z0-9])${Regex.escape(normalizedToken)}([^a-z0-9]|$)")
            .containsMatchIn(this)
    }

    /**
     * A plain substring test, unlike containsToken: "s905x" also matches inside "s905x3", which is
     * why broader values must be checked after narrower ones in detectFamily.
     */
    private fun String.hasAny(vararg values: String): Boolean {
        return values.any { contains(it.lowercase(Locale.ROOT)) }
    }

    private fun detectFamily(hw: HardwareSnapshot): PlaybackFamily {
        val all = hw.allText

        // Any one of these combinations marks the BTV device; bare "ohm" or "sc2" counts only next
        // to an Amlogic marker.
        val btvById = all.hasAny("btv b13", "sc2_ah212") ||
            all.containsToken("b13") ||
            (all.containsToken("ohm") && all.hasAny("amlogic", "sc2")) ||
            (all.containsToken("sc2") && all.hasAny("amlogic", "aml", "s905x4"))

        // The BTV B13 profile only applies up to API 30.
        if (Build.VERSION.SDK_INT <= 30 && btvById) {
            return PlaybackFamily.BTV_B13_AMLOGIC_S905X4
        }

        // "mxq" is a substring of most of these values, so any text containing it already sets
        // boxById; the other entries add "mbox" and specific board names.
        val boxById = all.hasAny(
            "mxq",
            "mxq pro",
            "mxq-pro",
            "mxqpro",
            "mxq_4k",
            "mxq 4k",
            "mxq pro 4k",
            "mxq pro 4k 5g",
            "mbox",
            "rk322x-box",
            "rk322x_box",
            "h3q44",
            "h3q84",
            "mxqpro_v",
            "mxq_ep_",
            "mxq-pro-4k"
        )

        // Rockchip is tested before Allwinner and Amlogic, so text that holds both "rk3128" and
        // "s905" yields RK3128. This branch and the next also accept their own board name without
        // boxById.
        if ((boxById || all.hasAny("rk3128_box")) && all.hasAny("rk3128", "rk3128_box", "rk312x")) {
            return PlaybackFamily.MXQ_ROCKCHIP_RK3128
        }
        if ((boxById || all.hasAny("rk322x-box", "rk322x_box")) &&
            all.hasAny("rk3228", "rk3228a", "rk3228b", "rk3229", "rk322x", "rk322x-box")
        ) {
            return PlaybackFamily.MXQ_ROCKCHIP_RK322X
        }
        if (boxById && all.hasAny("rk3318", "rk3328", "rk332a")) {
            return PlaybackFamily.MXQ_ROCKCHIP_RK33XX
        }
        if (boxById && all.hasAny("rk3566", "rk3568", "rk3528")) {
            return PlaybackFamily.MXQ_ROCKCHIP_RK35XX
        }
        // "sun8i" alone is not enough here; it also needs an "h3" token or one of the H3 board
        // names.
        if (boxById && (all.hasAny("allwinner h3", "sun8iw7", "sun8i-w7", "sun8i") &&
                (all.containsToken("h3") || all.hasAny("h3q44", "h3q84", "sun8iw7")))
        ) {
            return PlaybackFamily.MXQ_ALLWINNER_H3
        }
        if (boxById && (all.hasAny("allwinner h6", "sun50iw6", "sun50i-w6") ||
                (all.hasAny("allwinner", "sun50i") && all.containsToken("h6")))
        ) {
            return PlaybackFamily.MXQ_ALLWINNER_H6
        }

        // Narrower chips come first because hasAny matches substrings: "s905x3" hits the first
        // branch, "s905w p281" reaches S905W, and bare "s905" is tried only after the S905W and
        // S905X checks fail.
        if (boxById) {
            return when {
                all.hasAny("s905x3", "s905x2", "sm1", "g12a") -> PlaybackFamily.MXQ_AMLOGIC_S905X2_X3
                all.hasAny("s912", "gxm") -> PlaybackFamily.MXQ_AMLOGIC_S912
                all.hasAny("s905w", "p281") -> PlaybackFamily.MXQ_AMLOGIC_S905W
                all.hasAny("s905x", "p212") -> PlaybackFamily.MXQ_AMLOGIC_S905X
                all.hasAny("s905", "p200", "p201") -> PlaybackFamily.MXQ_AMLOGIC_S905
                all.hasAny("amlogic", "meson") -> PlaybackFamily.MXQ_AMLOGIC_OTHER
                else -> PlaybackFamily.MXQ_GENERIC
            }
        }

        // Reached by devices with no box marker, and by BTV-marked devices on API 31 or later that
        // lack box markers.
        return PlaybackFamily.DEFAULT
    }

    fun playbackFamily(): PlaybackFamily = family
    fun isBtvB13Family(): Boolean = family == PlaybackFamily.BTV_B13_AMLOGIC_S905X4
    /**
     * True for every MXQ_* entry; false only for DEFAULT and the BTV family.
     */
    fun isMxqFamily(): Boolean = when (family) {
        PlaybackFamily.MXQ_ROCKCHIP_RK3128,
        PlaybackFamily.MXQ_ROCKCHIP_RK322X,
        PlaybackFamily.MXQ_ROCKCHIP_RK33XX,
        PlaybackFamily.MXQ_ROCKCHIP_RK35XX,
        PlaybackFamily.MXQ_ALLWINNER_H3,
        PlaybackFamily.MXQ_ALLWINNER_H6,
        PlaybackFamily.MXQ_AMLOGIC_S905,
        PlaybackFamily.MXQ_AMLOGIC_S905W,
        PlaybackFamily.MXQ_AMLOGIC_S905X,
        PlaybackFamily.MXQ_AMLOGIC_S905X2_X3,
        PlaybackFamily.MXQ_AMLOGIC_S912,
        PlaybackFamily.MXQ_AMLOGIC_OTHER,
        PlaybackFamily.MXQ_GENERIC -> true
        else -> false
    }
    fun isMxqRockchipFamily(): Boolean = when (family) {
        PlaybackFamily.MXQ_ROCKCHIP_RK3128,
        PlaybackFamily.MXQ_ROCKCHIP_RK322X,
        PlaybackFamily.MXQ_ROCKCHIP_RK33XX,
        PlaybackFamily.MXQ_ROCKCHIP_RK35XX -> true
        else -> false
    }
    fun isMxqAllwinnerFamily(): Boolean = when (family) {
        PlaybackFamily.MXQ_ALLWINNER_H3,
        PlaybackFamily.MXQ_ALLWINNER_H6 -> true
        else -> false
    }
    fun isMxqAmlogicFamily(): Boolean = when (family) {
        PlaybackFamily.MXQ_AMLOGIC_S905,
        PlaybackFamily.MXQ_AMLOGIC_S905W,
        PlaybackFamily.MXQ_AMLOGIC_S905X,
        PlaybackFamily.MXQ_AMLOGIC_S905X2_X3,
        PlaybackFamily.MXQ_AMLOGIC_S912,
        PlaybackFamily.MXQ_AMLOGIC_OTHER -> true
        else -> false
    }
    /**
     * The six should* toggles below all delegate here, so a family added to isMxqFamily changes
     * all of them together.
     */
    fun hasFragileVideoCodec(): Boolean = isBtvB13Family() || isMxqFamily()
    /**
     * A subset of the MXQ families: the older Rockchip and Allwinner H3 chips, S905, S905W and the
     * generic box.
     */
    fun isLegacyLowMemoryMxq(): Boolean = when (family) {
        PlaybackFamily.MXQ_ROCKCHIP_RK3128,
        PlaybackFamily.MXQ_ROCKCHIP_RK322X,
        PlaybackFamily.MXQ_ALLWINNER_H3,
        PlaybackFamily.MXQ_AMLOGIC_S905,
        PlaybackFamily.MXQ_AMLOGIC_S905W,
        PlaybackFamily.MXQ_GENERIC -> true
        else -> false
    }
    fun shouldPreferFullHdPlayback(): Boolean = when (family) {
        PlaybackFamily.MXQ_ROCKCHIP_RK3128,
        PlaybackFamily.MXQ_ROCKCHIP_RK322X,
        PlaybackFamily.MXQ_ALLWINNER_H3 -> true
        else -> false
    }
    fun shouldForceAsyncCodecQueueing(): Boolean = isBtvB13Family() && Build.VERSION.SDK_INT < 31
    fun shouldDisableAutomaticFrameRateSwitch(): Boolean = hasFragileVideoCodec()
    fun shouldResetCodecBetweenLiveStreams(): Boolean = hasFragileVideoCodec()
    fun shouldReleaseLiveCodecOnStop(): Boolean = hasFragileVideoCodec()
    fun shouldDisableVodPrewarm(): Boolean = hasFragileVideoCodec()
    fun shouldUseBrokenTsWorkarounds(): Boolean = hasFragileVideoCodec()
    fun shouldAttemptLiveHlsFallback(): Boolean = hasFragileVideoCodec()
    fun shouldUseTextureViewWorkaround(): Boolean = false

    fun diagnosticLabel(): String = family.name

    /**
     * Produces a pipe-delimited line such as
     * "MXQ_GENERIC|sdk=25|hw=...|board=...|abi=armeabi-v7a,armeabi".
     */
    fun diagnosticHardwareSummary(): String = buildString {
        append(family.name)
        append("|sdk=").append(Build.VERSION.SDK_INT)
        append("|hw=").append(Build.HARDWARE)
        append("|board=").append(Build.BOARD)
        append("|abi=").append(Build.SUPPORTED_ABIS.joinToString(","))
    }
}
