package com.vellenix.plus.mobile

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.mediarouter.app.MediaRouteButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.gms.cast.framework.CastButtonFactory
import com.vellenix.plus.R

class HomeActivity : FragmentActivity() {

    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var swipe: SwipeRefreshLayout

    private var rootHome: View? = null
    private var btnHomeCast: MediaRouteButton? = null
    private var btnPerfil: ImageView? = null
    private var floatingMenuButton: ImageView? = null
    private var floatingCastButton: MediaRouteButton? = null
    private var heroDots: LinearLayout? = null
    private lateinit var heroLogo: ImageView
    private lateinit var heroTitle: TextView
    private lateinit var heroRating: TextView
    private lateinit var heroOverview: TextView
    private lateinit var heroCategory: TextView
    private lateinit var heroYear: TextView
    private lateinit var heroClassification: TextView
    private lateinit var btnAssistir: Button

    private var homeForceRefresh = false

    private var heroIndex = 0
    private var currentTheme: ThemeManager.ThemePayload = ThemeManager.presetFor("premium")

    private fun aplicarPerfilDiscretoHome() {
        val botaoPerfil = btnPerfil ?: return
        val corIcone = Color.argb(230, 255, 255, 255)
        botaoPerfil.setBackgroundResource(R.drawable.mobile_bg_profile_neutral_white)
        botaoPerfil.imageTintList = ColorStateList.valueOf(corIcone)
        botaoPerfil.alpha = 0.96f

        floatingMenuButton?.apply {
            setBackgroundResource(R.drawable.mobile_bg_profile_neutral_white)
            imageTintList = ColorStateList.valueOf(corIcone)
            alpha = 0.96f
        }
    }


    private fun aplicarBotoesCastDiscretos() {
        val accentSoft = Color.argb(64, 255, 255, 255)
        val fillColor = Color.parseColor("#22FFFFFF")
        listOf(btnHomeCast, floatingCastButton).forEach { button ->
            button?.apply {
                background = AppAccentManager.createBorderDrawable(this@HomeActivity, fillColor, accentSoft, 999, 1)
                alpha = 0.96f
            }
        }
    }

    private fun configurarCastHomeExemplo() {
        listOf(btnHomeCast, floatingCastButton).forEach { button ->
            button ?: return@forEach
            try {
                CastButtonFactory.setUpMediaRouteButton(this, button)
                button.visibility = View.VISIBLE
            } catch (_: Throwable) {
                // When the Cast framework cannot set up the button, it falls back to the device
                // chooser and its visibility is left as it was.
                button.setOnClickListener { CastMediaHelper.openDeviceChooser(this) }
            }
        }
        // Runs after 850 ms; the tutorial returns early if root has no size yet or the Cast button
        // is not shown.
        mainHandler.postDelayed({ mostrarTutorialCastHome() }, 850L)
    }

    private fun mostrarTutorialCastHome() {
        // Any failure while building the tutorial is swallowed; the screen simply shows no
        // overlay.
        try {
            val prefs = mobileSharedPreferences("cast_tutorial_home", MODE_PRIVATE)
            if (prefs.getBoolean("seen", false)) return

            val targetButton = btnHomeCast ?: return
            if (!targetButton.isShown) return
            val root = rootHome as? FrameLayout ?: return
            if (root.width <= 0 || root.height <= 0) return
            // The flag is saved once every precondition passes, before the overlay is built, so a
            // later failure in this block still means the tutorial is never retried.
            prefs.edit().putBoolean("seen", true).apply()

            val accent = AppAccentManager.getAccentColor(this)
            val darkAccent = mixWithBlack(accent, 0.35f)

            val overlay = FrameLayout(this).apply {
                setBackgroundColor(Color.TRANSPARENT)
                // Clickable so taps are taken by the overlay instead of the views beneath; any tap
                // dismisses it.
                isClickable = true
                isFocusable = true
            }

            val buttonLocation = IntArray(2)
            val rootLocation = IntArray(2)
            targetButton.getLocationOnScreen(buttonLocation)
            root.getLocationOnScreen(rootLocation)
            // Coordinates are made relative to root because the overlay fills root, so the glow
            // can be placed with plain margins centred on the button.
            val targetX = buttonLocation[0] - rootLocation[0] + targetButton.width / 2
            val targetY = buttonLocation[1] - rootLocation[1] + targetButton.height / 2

            // Card ocupa metade da largura da tela, alinhado à direita.
            val cardWidth = (root.width / 2).coerceAtLeast(dpToPx(180))
            // Container transparente alinhado à direita para a peça nunca invadir a esquerda.
            val pieceContainer = FrameLayout(this).apply {
                isClickable = false
                clipChildren = false
                clipToPadding = false
            }
            val containerLp = FrameLayout.LayoutParams(cardWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END)
            overlay.addView(pieceContainer, containerLp)

            // Diâmetro do balão circular: limitado à faixa direita, entre 180dp e 285dp.
            val balloonSize = cardWidth.coerceAtMost(dpToPx(285)).coerceAtLeast(dpToPx(180))

            val balloon = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dpToPx(24), dpToPx(16), dpToPx(24), dpToPx(16))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.argb(238, Color.red(darkAccent), Color.green(darkAccent), Color.blue(darkAccent)))
                    setStroke(dpToPx(2), Color.argb(230, 255, 255, 255))
                }
                elevation = dpToPx(24).toFloat()
            }

            val title = TextView(this).apply {
                text = getString(R.string.mobile_introducing_cast)
                setTextColor(Color.WHITE)
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                includeFontPadding = false
                setShadowLayer(3f, 0f, 2f, Color.argb(120, 0, 0, 0))
            }
            val subtitle = TextView(this).apply {
                text = "Toque no ícone para transmitir na sua TV"
                setTextColor(Color.argb(230, 255, 255, 255))
                textSize = 12.5f
                gravity = Gravity.CENTER
                setPadding(dpToPx(10), dpToPx(10), dpToPx(10), 0)
                includeFontPadding = false
            }
            balloon.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            balloon.addView(subtitle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            // Balão abaixo do botão Cast, sem ultrapassar a base da tela.
            val bubbleTop = (targetY + dpToPx(56)).coerceAtMost(root.height - balloonSize - dpToPx(28)).coerceAtLeast(dpToPx(96))
            val baseParams = FrameLayout.LayoutParams(balloonSize, balloonSize, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = bubbleTop
            }
            pieceContainer.addView(balloon, baseParams)

            val targetSize = dpToPx(72)
            val targetGlowView = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.argb(62, Color.red(accent), Color.green(accent), Color.blue(accent)))
                    setStroke(dpToPx(3), Color.WHITE)
                }
                elevation = dpToPx(30).toFloat()
            }
            val glowLp = FrameLayout.LayoutParams(targetSize, targetSize).apply {
                leftMargin = targetX - targetSize / 2
                topMargin = targetY - targetSize / 2
            }
            overlay.addView(targetGlowView, glowLp)

            // Destaca também o botão real com um leve aumento e elevação.
            val originalButtonElevation = targetButton.elevation
            val originalScaleX = targetButton.scaleX
            val originalScaleY = targetButton.scaleY
            targetButton.elevation = dpToPx(32).toFloat()
            targetButton.animate().scaleX(1.13f).scaleY(1.13f).setDuration(180).start()

            // Can run twice, once from a tap and once from the 6.5 s timer; each run restores the
            // saved elevation and scale and fades the overlay again.
            fun dismiss() {
                targetButton.elevation = originalButtonElevation
                targetButton.animate().scaleX(originalScaleX).scaleY(originalScaleY).setDuration(160).start()
                overlay.animate().alpha(0f).setDuration(180).withEndAction {
                    root.removeView(overlay)
                }.start()
            }
            overlay.setOnClickListener { dismiss() }

            root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            overlay.postDelayed({ dismiss() }, 6500L)
        } catch (_: Throwable) {
        }
    }

    private fun roundedDrawable(fillColor: Int, strokeColor: Int, radiusDp: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(radiusDp).toFloat()
            setColor(fillColor)
            setStroke(dpToPx(2), strokeColor)
        }
    }

    private fun dpToPx(value: Float): Int {
        // Truncates toward zero. Example: 3dp at density 1.5 gives 4px, not 5.
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun circleDrawable(fillColor: Int, strokeColor: Int, radiusDp: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(radiusDp).toFloat()
            setColor(fillColor)
            setStroke(dpToPx(2), strokeColor)
        }
    }

    private fun topRoundedDrawable(fillColor: Int, strokeColor: Int, topRadius: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Pairs of x and y radii for top-left, top-right, bottom-right and bottom-left, so
            // only the top corners are rounded.
            cornerRadii = floatArrayOf(
                dpToPx(topRadius).toFloat(),
                dpToPx(topRadius).toFloat(),
                dpToPx(topRadius).toFloat(),
                dpToPx(topRadius).toFloat(),
                0f,
                0f,
                0f,
                0f
            )
            setColor(fillColor)
            setStroke(dpToPx(2), strokeColor)
        }
    }

    private fun dotDrawable(active: Boolean): GradientDrawable {
        val color = if (active) currentTheme.focusColor else adjustAlpha(currentTheme.textOnAccent, 0.42f)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpToPx(3).toFloat()
            setColor(color)
        }
    }

    private fun atualizarDotsHero(animated: Boolean = true) {
        val dots = heroDots ?: return
        // A dot is active only when heroIndex falls in 0 until childCount; otherwise every dot is
        // drawn inactive.
        for (i in 0 until dots.childCount) {
            val child = dots.getChildAt(i)
            val active = i == heroIndex
            child.background = dotDrawable(active)
            val lp = (child.layoutParams as? LinearLayout.LayoutParams) ?: LinearLayout.LayoutParams(dpToPx(8), dpToPx(3))
            lp.width = dpToPx(if (active) 26 else 8)
            lp.height = dpToPx(3)
            lp.setMargins(dpToPx(3), 0, dpToPx(3), 0)
            child.layoutParams = lp
            child.animate()
                .alpha(if (active) 1f else 0.58f)
                .scaleY(if (active) 1.18f else 1f)
                .setDuration(if (animated) 220 else 0)
                .start()
        }
    }

    private fun animarHeroInfo() {
        val views = listOf(heroLogo, heroTitle, heroRating, heroOverview, heroCategory, heroYear, heroClassification, btnAssistir)
        var delay = 0L
        views.forEach { v ->
            if (v.visibility == View.VISIBLE) {
                v.animate().cancel()
                v.alpha = 0f
                v.translationY = dpToPx(10).toFloat()
                // Each slot adds 16 ms, counted even for hidden views, and the delay is capped at
                // 95 ms. The eight views get 0, 16, 32, 48, 64, 80, 95 and 95 ms.
                v.animate().alpha(1f).translationY(0f).setStartDelay(delay.coerceAtMost(95L)).setDuration(260).start()
            }
            delay += 16L
        }
    }

    private fun adjustAlpha(color: Int, factor: Float): Int {
        // Scales the existing alpha rather than replacing it. Example: alpha 255 with factor 0.42
        // gives 107.
        val alpha = (Color.alpha(color) * factor).toInt().coerceIn(0, 255)
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    private fun mixWithBlack(color: Int, blackRatio: Float): Int {
        // The ratio is clamped to 0..1 and the result is always opaque. Example: 0.35 keeps 65%,
        // so red 200 becomes 130.
        val ratio = blackRatio.coerceIn(0f, 1f)
        val keep = 1f - ratio
        return Color.rgb(
            (Color.red(color) * keep).toInt().coerceIn(0, 255),
            (Color.green(color) * keep).toInt().coerceIn(0, 255),
            (Color.blue(color) * keep).toInt().coerceIn(0, 255)
        )
    }

    internal fun abrirTela(intent: Intent) {
        // Screens are not opened once the activity is finishing or destroyed.
        if (isFinishing || isDestroyed) return
        GuestMode.openOrBlock(this, intent)
    }

    private fun configurarMenu() {
        MobileBottomNav.bind(this, MobileBottomNav.Item.HOME)
    }

    private fun marcarMenuSelecionado(menuId: Int) {
        AppAccentManager.styleBottomMenu(this, menuId)
    }

    private fun atualizarHomeCompleta(forceRefresh: Boolean) {
        homeForceRefresh = forceRefresh
        swipe.isRefreshing = forceRefresh

        // A forced refresh loads the hero immediately; otherwise it waits 80 ms.
        runHomeStartupTask("hero", if (forceRefresh) 0L else 80L) { carregarHeroTMDB() }

        // The spinner is cleared after 550 ms whether or not the hero load has finished.
        mainHandler.postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed
            if (::swipe.isInitialized) swipe.isRefreshing = false
        }, 550L)
    }

    // Helper central: a falha de uma seção da Home (inclusive falta de memória)
    // fica isolada naquele bloco; as demais seções continuam carregando normalmente.
    private fun runHomeStartupTask(tag: String, delayMs: Long, block: () -> Unit) {
        mainHandler.postDelayed({
            // The check happens when the task runs, not when it is posted, so the activity may
            // have closed during the delay.
            if (isFinishing || isDestroyed) return@postDelayed
            try {
                block()
            } catch (error: OutOfMemoryError) {
                Log.e("HomeActivity", "Memória insuficiente carregando seção $tag", error)
                // On low memory the Glide memory cache is cleared and a GC is requested; errors
                // from these calls are ignored so the handler itself never throws.
                try { Glide.get(this).clearMemory() } catch (_: Throwable) {}
                try { System.gc() } catch (_: Throwable) {}
            } catch (error: Throwable) {
                Log.e("HomeActivity", "Falha isolada carregando seção $tag", error)
            }
        }, delayMs)
    }
}
