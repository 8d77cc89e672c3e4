package com.vellenix.plus

import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class SeriesDetailsActivity : LocalizedActivity() {

    private lateinit var prefsIptv: SharedPreferences
    private lateinit var episodesRecycler: RecyclerView
    private lateinit var seasonContainer: LinearLayout
    private lateinit var episodeAdapter: SeriesEpisodeCardAdapter
    private lateinit var btnSeriesPlay: Button
    private lateinit var btnFavHeartSerie: ImageButton
    private lateinit var btnSeriesTrailer: Button
    private val handler = Handler(Looper.getMainLooper())

    private val seasonsList = ArrayList<Int>()
    private var ultimaSeason = -1
    private var categoryRecebida = ""
    private var returnHomeSection = "series"
    private var returnSeriesPosition = 0
    private var lastEpisodesCache: List<EpisodeItem> = emptyList()

    private val episodesLoadGeneration = AtomicInteger(0)
    private var lastSelectedSeasonBtn: View? = null
    private val episodesExecutor: ExecutorService = Executors.newFixedThreadPool(2)

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (episodesRecycler.findFocus() != null || episodesRecycler.hasFocus()) {
                // avança para temporadas sem perder lógica de foco
                val topSelected = selectedSeasonView()
                if (topSelected != null) {
                    topSelected.requestFocus()
                    smoothScrollSeasonToChild(topSelected)
                }

                return true
            }
            // Up from the season row moves to the play button.
            if (seasonContainer.hasFocus() || seasonContainer.findFocus() != null) {
                btnSeriesPlay.requestFocus()

                return true
            }
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Down from any of the top action buttons lands on the selected season rather than the
            // default focus search.
            if (btnSeriesPlay.hasFocus() || btnSeriesTrailer.hasFocus() || findViewByIdOrNull<Button>(R.id.btnSeriesDownload)?.hasFocus() == true || btnFavHeartSerie.hasFocus()) {
                if (seasonContainer.childCount > 0) {
                    val topSelected = selectedSeasonView()
                    if (topSelected != null) {
                        topSelected.requestFocus()
                        smoothScrollSeasonToChild(topSelected)
                        return true
                    }
                }
            }

            // temporadas -> episódios
            if (seasonContainer.hasFocus() || seasonContainer.findFocus() != null) {
                if (episodeAdapter.itemCount > 0) {
                    val fallbackTarget = resolveFocusIndexFromModels(ultimaSeason, episodeAdapter.currentList)
                    // The model-derived index is clamped into the adapter's range.
                    val targetPos = fallbackTarget.coerceIn(0, max(0, episodeAdapter.itemCount - 1))
                    focusEpisodePosition(targetPos)
                    return true
                }
                return super.onKeyDown(keyCode, event)
            }
        }

        return super.onKeyDown(keyCode, event)
    }
    // ================= UTILS =================

    private fun selectedSeasonView(): View? {
        // Fallback order: the last tapped button, then any child marked selected, then the first
        // child. Returns null when there are no season buttons.
        return lastSelectedSeasonBtn ?: run {
            for (i in 0 until seasonContainer.childCount) {
                val child = seasonContainer.getChildAt(i)
                if (child.isSelected) return child
            }
            if (seasonContainer.childCount > 0) seasonContainer.getChildAt(0) else null
        }
    }

    private fun detailProfileKey(): String {
        // The server namespace is turned into a safe filename part: characters outside letters,
        // digits, "_", "." and "-" become "_", and it is cut to 48 characters. For example "my
        // server:1" gives "my_server_1". A blank result falls back to "default".
        val raw = prefsIptv.getString("active_server_namespace", "") ?: "default"
        val clean = raw.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(48)
        return clean.ifBlank { "default" }
    }

    private fun localEpisodesFile(seriesId: String): File = File(iptvCacheDir(), "${detailProfileKey()}_episodes_${seriesId}.json")

    private fun saveEpisodesCache(seriesId: String, txt: String) {
        try {
            val file = localEpisodesFile(seriesId)
            file.writeText(txt)
            prefsIptv.edit()
                .putLong("ep_cache_${detailProfileKey()}_${seriesId}", System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    private fun readEpisodesCache(seriesId: String): String? {
        val file = localEpisodesFile(seriesId)
        // A file under 20 bytes is treated as having no usable episodes and is not read.
        if (!file.exists() || file.length() < 20) return null
        val savedTime = prefsIptv.getLong("ep_cache_${detailProfileKey()}_${seriesId}", 0L)
        // Entries older than 24 hours (86,400,000 ms) count as missing. With no saved timestamp
        // the default 0 makes any cached file look expired.
        if (System.currentTimeMillis() - savedTime > 24 * 60 * 60 * 1000) return null
        return try { file.readText() } catch (_: Exception) { null }
    }

    private fun findSeriesIdLocal(serieNorm: String, rawTxt: String): String {
        return try {
            // Accepts either a bare array or an object holding a "series" array. The first entry
            // whose normalized name contains serieNorm wins. Returns "" when nothing matches or
            // the text does not parse.
            val rootArr = try { JSONArray(rawTxt) } catch (_: Exception) {
                val obj = JSONObject(rawTxt)
                obj.optJSONArray("series") ?: JSONArray()
            }
            for (i in 0 until rootArr.length()) {
                val obj = rootArr.optJSONObject(i) ?: continue
                val name = obj.optString("name", "")
                if (normalizeSerieNameLocal(name).contains(serieNorm)) {
                    return obj.optString("series_id", "")
                }
            }
            ""
        } catch (_: Exception) { "" }
    }



    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        SafeBackNavigator.closeOrOpenHome(
            activity = this,
            returnSection = returnHomeSection,
            currentCategoryName = categoryRecebida,
            returnPosition = returnSeriesPosition
        )
    }

    private fun iptvCacheDir(): File = File(filesDir, "iptv_cache").apply { if (!exists()) mkdirs() }
    private fun localSeriesFile(): File = File(iptvCacheDir(), "${detailProfileKey()}_series_list.json")

    private fun saveSeriesCache(txt: String) {
        try {
            val file = localSeriesFile()
            file.writeText(txt)
            prefsIptv.edit().putLong("series_cache_time_${detailProfileKey()}", System.currentTimeMillis()).apply()
            // The memory copy is updated only after the file write succeeds. If writeText throws,
            // both the memory copy and the timestamp stay unchanged.
            seriesListMemory = txt
            seriesListMemoryProfile = detailProfileKey()
        } catch (_: Exception) {}
    }

    private fun readSeriesCache(): String? {
        val currentKey = detailProfileKey()
        // The memory copy is reused only when it was read for the same profile key, so switching
        // servers never returns another server's list.
        if (seriesListMemoryProfile == currentKey && seriesListMemory != null) return seriesListMemory
        val file = localSeriesFile()
        // Files under 10 bytes count as absent.
        if (!file.exists() || file.length() < 10) return null
        val savedTime = prefsIptv.getLong("series_cache_time_${detailProfileKey()}", 0L)
        if (System.currentTimeMillis() - savedTime > 24 * 60 * 60 * 1000) return null
        return try {
            file.readText().also {
                seriesListMemory = it
                seriesListMemoryProfile = currentKey
            }
        } catch (_: Exception) { null }
    }

    private fun atualizarEpisodiosAoVoltarDoPlayer() {
        try {
            if (!::episodesRecycler.isInitialized || !::seasonContainer.isInitialized) return
            // Season choice order: the one on screen, then the saved one, then the first listed. A
            // value of 0 or less means nothing to refresh.
            val seasonToRefresh = when {
                ultimaSeason > 0 -> ultimaSeason
                safePrefInt(keyLastSeasonNum(), -1) > 0 -> safePrefInt(keyLastSeasonNum(), -1)
                seasonsList.isNotEmpty() -> seasonsList.first()
                else -> -1
            }
            if (seasonToRefresh <= 0) return

            if (lastEpisodesCache.isEmpty()) {
                // The season is captured now so the background result is applied to this season,
                // even if ultimaSeason changes meanwhile.
                val season = seasonToRefresh
                thread(start = true) {
                    val rebuilt = resolveEpisodesPreferLocalThenApi()
                    if (rebuilt.isNotEmpty()) {
                        // The list is assigned and the episodes rebuilt on the main thread. An
                        // empty rebuild leaves the screen as it was.
                        handler.post {
                            lastEpisodesCache = rebuilt
                            carregarEpisodiosHorizontal(season, requestFocusAfterBuild = false)
                        }
                    }
                }
            } else {
                carregarEpisodiosHorizontal(seasonToRefresh, requestFocusAfterBuild = false)
            }
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // Bumped before teardown so the counter no longer matches any value taken earlier.
        episodesLoadGeneration.incrementAndGet()
        // Drops pending posts, including the refresh queued in onResume and results posted from
        // the rebuild thread, before the adapter is detached.
        handler.removeCallbacksAndMessages(null)
        try { episodesExecutor.shutdownNow() } catch (_: Exception) {}
        try { if (::episodesRecycler.isInitialized) episodesRecycler.adapter = null } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Never returns less than the input. At density 0.75, 10 rounds to 8 and is raised to 10.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt().coerceAtLeast(value)
    private fun <T : View> findViewByIdOrNull(id: Int): T? = try { findViewById<T>(id) } catch (_: Exception) { null }

    override fun onResume() {
        super.onResume()
        manterTelaCheiaCelular()
        aplicarLayoutCelularDetalhes()

        try {
            // Posted so the refresh runs after the layout changes above are applied.
            handler.post { atualizarEpisodiosAoVoltarDoPlayer() }
        } catch (_: Exception) {}
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplied when focus returns, since dialogs and swipes can bring the system bars
            // back.
            manterTelaCheiaCelular()
        }
    }

    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(
                    WindowInsets.Type.statusBars() or
                            WindowInsets.Type.navigationBars()
                )
                window.insetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        } catch (_: Exception) {}
    }

    companion object {
        // In-memory copy of the series list, valid only for the profile it was read for
        @Volatile
        private var seriesListMemory: String? = null

        @Volatile
        private var seriesListMemoryProfile: String? = null
    }
}
