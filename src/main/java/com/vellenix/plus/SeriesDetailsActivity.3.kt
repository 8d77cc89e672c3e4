package com.vellenix.plus

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeriesDetailsActivity : LocalizedActivity() {

    private lateinit var imgSerieTitleLogo: ImageView
    private lateinit var txtSerieTitle: TextView
    private lateinit var txtSerieMetaLine: TextView
    private lateinit var txtSerieOverview: TextView
    private lateinit var btnSeriesPlay: Button
    private lateinit var btnSeriesTrailer: Button
    private lateinit var btnFavHeartSerie: ImageButton
    private var btnDetailsBack: ImageButton? = null
    private lateinit var seasonScroll: HorizontalScrollView
    private lateinit var episodesRecycler: RecyclerView

    private var categoryRecebida: String = ""
    private var intentYear: String = ""
    private var resolvedSeriesGenre: String = ""
    private var returnHomeSection: String = "series"
    private var returnSeriesPosition: Int = 0

    private fun aplicarSinopseSerieCompacta(texto: String) {
        try {
            // Line breaks and whitespace runs collapse into single spaces, e.g. "A\r\n  B" becomes
            // "A B". Blank input shows the placeholder instead.
            val linhaUnica = texto
                .replace("\r", " ")
                .replace("\n", " ")
                .replace(Regex("\\s+"), " ")
                .trim()

            txtSerieOverview.text = linhaUnica.ifBlank {
                "Sinopse indisponível no momento."
            }

            aplicarLimitesTextoSerieCompacto()
        } catch (_: Exception) {
            // Runs when applying the text limits throws, and keeps the trimmed text without the
            // whitespace collapsing.
            try {
                txtSerieOverview.text = texto.trim().ifBlank {
                    "Sinopse indisponível no momento."
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun aplicarLayoutCelularDetalhes() {
        // Any exception stops the remaining resizing silently, leaving later views at their
        // previous sizes.
        try {
            val dm = resources.displayMetrics
            // Density is floored at 1, so dp sizes are never larger than pixel sizes. For example,
            // 1080x1920 px at density 3 is 360x640 dp. That is portrait mobile and compact (width
            // < 640), so the top bar is 44dp.
            val density = dm.density.coerceAtLeast(1f)
            val screenWidthDp = (dm.widthPixels / density).toInt()
            val screenHeightDp = (dm.heightPixels / density).toInt()

            val isTvMode =
                (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                    Configuration.UI_MODE_TYPE_TELEVISION

            // Celular em pé: fora do modo TV, tela mais alta que larga e estreita.
            val deviceMobileByResolution =
                !isTvMode &&
                    screenHeightDp > screenWidthDp &&
                    screenWidthDp < 700

            // Tela baixa ou estreita demais para o layout completo.
            val compactScreen = screenHeightDp < 520 || screenWidthDp < 640

            // Abaixo de 1050x700dp usa as medidas reduzidas.
            val smallScreen = screenHeightDp < 700 || screenWidthDp < 1050

            // Compact always implies small, so the compact case must be tested first or it would
            // never apply.
            val topBarHeightDp = when {
                deviceMobileByResolution || compactScreen -> 44
                smallScreen -> 56
                else -> 72
            }

            val root = findViewById<View?>(R.id.rootSerieDetails)
            root?.setPadding(0, 0, 0, 0)

            findViewById<View?>(R.id.topBarDetails)?.apply {
                layoutParams?.let { lp ->
                    lp.height = dp(topBarHeightDp)
                    layoutParams = lp
                }

                setPadding(
                    dp(if (smallScreen) 10 else 28),
                    0,
                    dp(if (smallScreen) 14 else 34),
                    0
                )
            }

            btnDetailsBack?.apply {
                layoutParams?.let { lp ->
                    lp.width = dp(if (smallScreen) 40 else 52)
                    lp.height = dp(if (smallScreen) 40 else 52)
                    layoutParams = lp
                }
            }

            findViewByIdOrNull<ImageView?>(R.id.imgDetailsAppLogo)?.apply {
                layoutParams?.let { lp ->
                    lp.width = dp(if (smallScreen) 108 else 154)
                    lp.height = dp(if (smallScreen) 38 else 50)
                    layoutParams = lp
                }
            }

            findViewById<View?>(R.id.panelDetails)?.apply {
                setPadding(
                    dp(if (deviceMobileByResolution) 14 else if (smallScreen) 22 else 52),
                    dp(if (compactScreen) 2 else 4),
                    dp(if (deviceMobileByResolution) 14 else if (smallScreen) 22 else 44),
                    dp(if (compactScreen) 6 else if (smallScreen) 10 else 22)
                )
            }

            aplicarCapaSerieTvSemEstourar()
            aplicarLimitesTextoSerieCompacto()

            txtSerieMetaLine.textSize = if (smallScreen) 12f else 15f

            findViewByIdOrNull<LinearLayout?>(R.id.actionsRow)?.let { row ->
                (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                    lp.topMargin = dp(if (compactScreen) 7 else if (smallScreen) 12 else 22)
                    row.layoutParams = lp
                }
            }

            val actionButtonHeightDp = if (smallScreen) 42 else 56
            val actionWidth = if (smallScreen) 42 else 56

            fun resizeButton(
                button: Button,
                widthDp: Int,
                weight: Float,
                marginEndDp: Int
            ) {
                // New params are built only when the current ones are not LinearLayout params.
                val lp =
                    (button.layoutParams as? LinearLayout.LayoutParams)
                        ?: LinearLayout.LayoutParams(dp(widthDp), dp(actionButtonHeightDp))

                lp.height = dp(actionButtonHeightDp)
                // A width of 0 lets the weight divide the row's free width. Otherwise the fixed dp
                // width is used.
                lp.width = if (weight > 0f) 0 else dp(widthDp)
                lp.weight = weight
                lp.marginEnd = dp(marginEndDp)
                button.layoutParams = lp
                button.textSize = if (smallScreen) 12f else 15f
                button.setPadding(
                    dp(if (smallScreen) 7 else 12),
                    0,
                    dp(if (smallScreen) 7 else 12),
                    0
                )
            }

            // No celular em pé os botões dividem a linha por peso.
            val playWeight = if (deviceMobileByResolution) 1.15f else 0f
            val trailerWeight = if (deviceMobileByResolution) 0.95f else 0f

            val btnSeriesDownload = findViewByIdOrNull<Button?>(R.id.btnSeriesDownload)

            resizeButton(
                button = btnSeriesPlay,
                widthDp = if (smallScreen) 132 else 178,
                weight = playWeight,
                marginEndDp = if (smallScreen) 6 else 12
            )

            resizeButton(
                button = btnSeriesTrailer,
                widthDp = if (smallScreen) 108 else 148,
                weight = trailerWeight,
                marginEndDp = if (smallScreen) 6 else 12
            )

            btnSeriesDownload?.let {
                resizeButton(
                    button = it,
                    widthDp = if (smallScreen) 126 else 166,
                    weight = if (deviceMobileByResolution) 1.05f else 0f,
                    marginEndDp = if (smallScreen) 6 else 12
                )
            }

            (btnFavHeartSerie.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.width = dp(actionWidth)
                it.height = dp(actionButtonHeightDp)
                it.weight = 0f
                btnFavHeartSerie.layoutParams = it
            }

            (txtSerieOverview.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = dp(if (compactScreen) 7 else if (smallScreen) 11 else 20)
                txtSerieOverview.layoutParams = it
            }

            findViewByIdOrNull<TextView?>(R.id.txtSeasonLabel)?.apply {
                textSize = if (smallScreen) 14f else 17f
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.topMargin = dp(if (compactScreen) 6 else if (smallScreen) 10 else 18)
                    layoutParams = it
                }
            }

            // The height is set on whatever params exist, while the margin below applies only if
            // they are margin params.
            seasonScroll.layoutParams?.let {
                it.height = dp(if (compactScreen) 38 else if (smallScreen) 44 else 50)
                seasonScroll.layoutParams = it
            }

            (seasonScroll.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = dp(if (smallScreen) 3 else 6)
                seasonScroll.layoutParams = it
            }

            findViewByIdOrNull<TextView?>(R.id.txtEpisodesLabel)?.apply {
                textSize = if (smallScreen) 14f else 17f
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    it.topMargin = dp(if (compactScreen) 4 else if (smallScreen) 6 else 10)
                    layoutParams = it
                }
            }

            episodesRecycler.layoutParams?.let {
                it.height = dp(if (compactScreen) 116 else if (smallScreen) 132 else 154)

                if (it is ViewGroup.MarginLayoutParams) {
                    it.topMargin = dp(if (smallScreen) 4 else 7)
                }

                episodesRecycler.layoutParams = it
            }

            episodesRecycler.setPadding(
                dp(4),
                dp(3),
                dp(if (smallScreen) 10 else 18),
                dp(4)
            )

            // Items may draw into the padding and beyond the list's bounds instead of being cut
            // off.
            episodesRecycler.clipChildren = false
            episodesRecycler.clipToPadding = false
        } catch (_: Exception) {
        }
    }

    private fun setupMobileDetailsBackButton() {
        // The local copy lets the nullable property be used without further null checks. When the
        // layout has no back button, nothing is set up.
        val btnDetailsBack = this.btnDetailsBack ?: return

        btnDetailsBack.visibility = View.VISIBLE
        btnDetailsBack.isFocusable = true
        // The button takes focus from a remote or keyboard, but a touch does not give it focus by
        // itself.
        btnDetailsBack.isFocusableInTouchMode = false

        try {
            btnDetailsBack.setBackgroundResource(R.drawable.btn_fav_heart_bg)
        } catch (_: Exception) {
        }

        btnDetailsBack.setOnClickListener {
            NavigationHomeHelper.goCatalog(
                this@SeriesDetailsActivity,
                returnHomeSection,
                categoryRecebida,
                returnSeriesPosition
            )
        }

        // Returning true consumes every event, so the click listener runs only through
        // performClick on ACTION_UP. ACTION_CANCEL does nothing, and there is no check that the
        // finger is still over the button.
        btnDetailsBack.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    view.requestFocus()
                }

                android.view.MotionEvent.ACTION_UP -> {
                    view.performClick()
                }
            }

            true
        }
    }

    private fun applySeriesTitleLogo(url: String) {
        try {
            imgSerieTitleLogo.visibility = ImageView.GONE
            txtSerieTitle.visibility = TextView.VISIBLE
        } catch (_: Exception) {
        }
    }

    private fun updateSeriesMetaLine(releaseOrYear: String, rating: Double) {
        // "2019-05-01" gives "2019". A value shorter than four characters falls back to
        // intentYear's first four characters, and then to an empty year.
        val year = releaseOrYear.trim().take(4).takeIf { it.length == 4 }
            ?: intentYear.trim().take(4).takeIf { it.length == 4 }
            ?: ""

        // A category that is only a generic series label is dropped, so the meta line does not
        // repeat "Séries".
        val genre = resolvedSeriesGenre.trim().ifBlank {
            categoryRecebida.trim()
                .takeUnless {
                    it.equals("series", ignoreCase = true) ||
                        it.equals("série", ignoreCase = true) ||
                        it.equals("séries", ignoreCase = true)
                }
                ?: ""
        }

        // Blanks are removed and exact duplicates collapse, e.g. year "2019" and genre "Drama"
        // give "2019  •  Séries  •  Drama". A genre of "Séries" collapses into the fixed entry,
        // but "séries" does not, because distinct is case-sensitive.
        val formatoMeta = listOf(
            year,
            "Séries",
            genre
        )
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("  •  ")

        txtSerieMetaLine.text = formatoMeta
    }

}
