/*
 * Themes an Android view tree from a color palette that is cached in memory, stored per owner id
 * in SharedPreferences and refreshed from a remote JSON endpoint. applyToActivity paints the
 * window at once with the stored palette. It then fetches a new palette on a background thread,
 * saves it (which also replaces the cache) and repaints on the main looper, passing the old
 * palette so views still showing its colors get swapped. applyRecursive walks each view, picks a
 * style from keywords in the view's tag, runs the legacy color replacement on every visited view,
 * hooks each RecyclerView once so attached items get repainted, and recurses into children. The
 * public create, apply and tint helpers build GradientDrawable or StateListDrawable backgrounds
 * from the same palette, and color strings pass through normalizeColorString before
 * Color.parseColor.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Holds process-wide state: the palette cache, the lazily built HTTP client and the set of hooked
 * RecyclerViews, so every caller shares them whichever activity asks.
 */
object AppAccentManager {
    /**
     * Preference file for every palette key below; keys are scoped by owner id through scopedKey,
     * and owner 0 also keeps a copy under the bare key.
     */
    private const val PREFS = "app_theme_remote"
    private const val KEY_ACCENT = "accent_color"
    private const val KEY_BORDER = "border_color"
    private const val KEY_BUTTON = "button_color"
    private const val KEY_FOCUS = "focus_color"
    private const val KEY_TEXT_ON_ACCENT = "text_on_accent"
    private const val KEY_BUTTON_OPACITY = "button_opacity"
    private const val KEY_BUTTON_PRESSED_OPACITY = "button_pressed_opacity"
    private const val KEY_BUTTON_PILL_OPACITY = "button_pill_opacity"
    private const val KEY_BUTTON_TRANSPARENCY_MODE = "button_transparency_mode"

    /**
     * Fallbacks used when a stored or remote color is missing or fails normalizeColorString;
     * DEFAULT_ACCENT_HEX is also the last resort in firstValid and parseColorSafe.
     */
    private const val DEFAULT_ACCENT_HEX = "#E50914"
    private const val DEFAULT_BORDER_HEX = "#E50914"
    private const val DEFAULT_BUTTON_HEX = "#E50914"
    private const val DEFAULT_FOCUS_HEX = "#E50914"
    private const val DEFAULT_TEXT_ON_ACCENT_HEX = "#FFFFFF"

    /**
     * Opacity defaults are percentages in 0..100; withOpacityPercent turns them into alpha, e.g.
     * 55 becomes round(0.55 × 255) = 140.
     */
    private const val DEFAULT_BUTTON_OPACITY_PERCENT = 55
    private const val DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT = 70
    private const val DEFAULT_BUTTON_PILL_OPACITY_PERCENT = 50
    /**
     * Only the three words accepted by readMode and normalizeMode survive; anything else collapses
     * to this value.
     */
    private const val DEFAULT_BUTTON_TRANSPARENCY_MODE = "medio"

    /**
     * Built on first use, which only fetchRemotePalette triggers; the timeouts bound how long the
     * background thread waits on connect, read and write.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * RecyclerViews that already carry the attach listener; weak keys let discarded lists be
     * collected, and since this set is not thread-safe by itself, adds go through synchronized.
     */
    private val hookedRecyclerViews = Collections.newSetFromMap(
        WeakHashMap<RecyclerView, Boolean>()
    )

    /**
     * Owner id is the revendedor_id int in the panel_branding preferences; a missing value, a
     * negative value or any exception while reading all yield 0, so callers never see a negative
     * id.
     */
    private fun currentOwner(context: android.content.Context): Int {
        return try {
            context.applicationContext
                .getSharedPreferences("panel_branding", android.content.Context.MODE_PRIVATE)
                .getInt("revendedor_id", 0)
                .coerceAtLeast(0)
        } catch (_: Throwable) {
            0
        }
    }

    /**
     * Builds the per-owner key, e.g. accent_color with owner 7 gives accent_color_owner_7; a
     * negative id is clamped to 0.
     */
    private fun scopedKey(key: String, ownerId: Int): String {
        return "${key}_owner_${ownerId.coerceAtLeast(0)}"
    }

    /**
     * Immutable snapshot of the theme: colors are kept as strings and parsed on use through
     * parseColorSafe, opacities are percents, and the mode is one of the three accepted words.
     */
    data class Palette(
        val accentHex: String,
        val borderHex: String,
        val buttonHex: String,
        val focusHex: String,
        val textOnAccentHex: String,
        val buttonOpacityPercent: Int,
        val buttonPressedOpacityPercent: Int,
        val buttonPillOpacityPercent: Int,
        val buttonTransparencyMode: String
    )

    /**
     * Cache and owner are two separate volatile fields written one after the other; getPalette
     * trusts the cache only while the stored owner equals the current one.
     */
    @Volatile
    private var cachedPalette: Palette? = null

    /**
     * -1 can never equal currentOwner, which returns 0 or more, so the first call always reads
     * preferences.
     */
    @Volatile
    private var cachedPaletteOwner: Int = -1

    /**
     * Returns the cached palette when it belongs to the current owner; otherwise reads every field
     * from preferences and caches the result. A change of owner forces a reread, while values
     * written to preferences reach callers only after savePalette replaces the cache or the owner
     * changes.
     */
    fun getPalette(context: Context): Palette {
        val ownerId = currentOwner(context)
        cachedPalette?.let { cached ->
            if (cachedPaletteOwner == ownerId) return cached
        }

        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Prefers the owner-scoped key; only owner 0 falls back to the unscoped legacy key, so
        // other owners without a scoped value get the default. A value passing isValidHex is
        // returned trimmed but not reformatted, e.g. 'abc' stays 'abc' and is expanded later by
        // parseColorSafe.
        fun readColor(key: String, fallback: String): String {
            val owned = scopedKey(key, ownerId)
            val value = when {
                prefs.contains(owned) -> prefs.getString(owned, null)
                // Compatibilidade: somente admin/owner 0 usa a chave legacy global.
                ownerId == 0 -> prefs.getString(key, null)
                else -> null
            }?.trim().orEmpty()
            return if (isValidHex(value)) value else fallback
        }
        // Same lookup order as readColor; values are clamped, so a stored 140 reads as 100 and -5
        // as 0.
        fun readOpacity(key: String, fallback: Int): Int {
            val owned = scopedKey(key, ownerId)
            val value = when {
                prefs.contains(owned) -> prefs.getInt(owned, fallback)
                ownerId == 0 -> prefs.getInt(key, fallback)
                else -> fallback
            }
            return value.coerceIn(0, 100)
        }
        // Lower-cases the stored mode and keeps it only if it is one of the three accepted words,
        // so 'FORTE' reads as forte and an unknown word reads as the default.
        fun readMode(): String {
            val owned = scopedKey(KEY_BUTTON_TRANSPARENCY_MODE, ownerId)
            return when {
                prefs.contains(owned) -> prefs.getString(owned, DEFAULT_BUTTON_TRANSPARENCY_MODE)
                ownerId == 0 -> prefs.getString(KEY_BUTTON_TRANSPARENCY_MODE, DEFAULT_BUTTON_TRANSPARENCY_MODE)
                else -> DEFAULT_BUTTON_TRANSPARENCY_MODE
            }?.trim().orEmpty()
                .lowercase(Locale.ROOT)
                .let { if (it == "fraco" || it == "medio" || it == "forte") it else DEFAULT_BUTTON_TRANSPARENCY_MODE }
        }

        // The result is cached even when every field came from defaults, so later calls for the
        // same owner skip preferences entirely.
        return Palette(
            accentHex = readColor(KEY_ACCENT, DEFAULT_ACCENT_HEX),
            borderHex = readColor(KEY_BORDER, DEFAULT_BORDER_HEX),
            buttonHex = readColor(KEY_BUTTON, DEFAULT_BUTTON_HEX),
            focusHex = readColor(KEY_FOCUS, DEFAULT_FOCUS_HEX),
            textOnAccentHex = readColor(KEY_TEXT_ON_ACCENT, DEFAULT_TEXT_ON_ACCENT_HEX),
            buttonOpacityPercent = readOpacity(KEY_BUTTON_OPACITY, DEFAULT_BUTTON_OPACITY_PERCENT),
            buttonPressedOpacityPercent = readOpacity(KEY_BUTTON_PRESSED_OPACITY, DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT),
            buttonPillOpacityPercent = readOpacity(KEY_BUTTON_PILL_OPACITY, DEFAULT_BUTTON_PILL_OPACITY_PERCENT),
            buttonTransparencyMode = readMode()
        ).also {
            cachedPalette = it
            cachedPaletteOwner = ownerId
        }
    }

    /**
     * Thin accessors; each call goes through getPalette, so each one recomputes currentOwner and
     * may read preferences.
     */
    fun getAccentHex(context: Context): String = getPalette(context).accentHex
    fun getBorderHex(context: Context): String = getPalette(context).borderHex
    fun getButtonHex(context: Context): String = getPalette(context).buttonHex
    fun getFocusHex(context: Context): String = getPalette(context).focusHex
    fun getTextOnAccentHex(context: Context): String = getPalette(context).textOnAccentHex

    /**
     * A stored string that cannot be normalized falls back to that field's default hex, and a
     * parse failure falls back to DEFAULT_ACCENT_HEX.
     */
    fun getAccentColor(context: Context): Int = parseColorSafe(getAccentHex(context), DEFAULT_ACCENT_HEX)
    fun getBorderColor(context: Context): Int = parseColorSafe(getBorderHex(context), DEFAULT_BORDER_HEX)
    fun getBorderColorPrimary(context: Context): Int = getBorderColor(context)
    fun getButtonColor(context: Context): Int = parseColorSafe(getButtonHex(context), DEFAULT_BUTTON_HEX)
    fun getFocusColor(context: Context): Int = parseColorSafe(getFocusHex(context), DEFAULT_FOCUS_HEX)
    fun getTextOnAccentColor(context: Context): Int = parseColorSafe(getTextOnAccentHex(context), DEFAULT_TEXT_ON_ACCENT_HEX)

    /**
     * Converts dp to pixels with rounding, e.g. 14 dp at density 2.75 is 38.5 and rounds to 39 px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * Paints the activity at once from the stored palette and, unless refreshRemote is false,
     * starts one background fetch per call.
     */
    fun applyToActivity(activity: Activity, refreshRemote: Boolean = true) {
        try {
            // Failures here are ignored; fetchRemotePalette turns a blank route or any exception
            // into null, which ends the background thread without a repaint.
            VxEndpointRuntime.init(activity.applicationContext)
        } catch (_: Exception) {
        }

        val before = getPalette(activity)
        // No previous palette is passed, so on this pass only colors matching isLegacyAccentColor
        // are swapped.
        applyNow(activity, before, null)

        if (!refreshRemote) return

        // Network I/O runs off the main thread; the thread ends silently when the fetch yields
        // null.
        thread(name = "accent-remote") {
            // Read before savePalette overwrites the cache, so the colors this palette left in
            // views can be recognized and replaced.
            val previous = getPalette(activity)
            val fresh = fetchRemotePalette() ?: return@thread
            // Saving also replaces the in-memory cache, so getPalette calls made during the
            // repaint already return the fresh palette.
            savePalette(activity, fresh)
            // View changes must happen on the main thread, hence the post to the main looper.
            Handler(Looper.getMainLooper()).post {
                applyNow(activity, fresh, previous)
            }
        }
    }

    /**
     * Repaints one subtree with the current palette; any error inside is swallowed so the caller
     * is never interrupted.
     */
    fun applyToView(view: View?) {
        if (view == null) return
        try {
            applyRecursive(view, getPalette(view.context), null)
        } catch (_: Throwable) {
        }
    }

    /**
     * Aplica a cor de destaque da paleta no preenchimento do fundo, preservando o desenho da tela.
     */
    fun tintAccentBackground(view: View?, context: Context) {
        // Resolves the accent color from the palette and hands off to the color overload.
        if (view == null) return
        tintAccentBackground(view, getAccentColor(context))
    }

    /**
     * Sets the fill in place when the background is a GradientDrawable or contains one; otherwise
     * tints a mutated, wrapped copy that replaces the view's background. A view without a
     * background is left untouched.
     */
    fun tintAccentBackground(view: View?, color: Int) {
        if (view == null) return
        val bg = view.background ?: return
        // applyFill already mutated and recolored the drawable, so an invalidate is enough to
        // redraw.
        if (applyFill(bg, color)) {
            view.invalidate()
            return
        }
        try {
            val wrapped = DrawableCompat.wrap(bg.mutate())
            DrawableCompat.setTint(wrapped, color)
            view.background = wrapped
        } catch (_: Exception) {
        }
    }

    /**
     * Changes only the stroke of GradientDrawable layers already in the background; widthDp is
     * converted to pixels here before applyStroke, and other drawable types stay as they are.
     */
    fun tintStroke(view: View?, color: Int, widthDp: Int = 3) {
        if (view == null) return
        val bg = view.background ?: return
        applyStroke(bg, color, dp(view.context, widthDp))
        view.invalidate()
    }

    fun tintAccentStroke(view: View?, context: Context, widthDp: Int = 3) {
        tintStroke(view, getAccentColor(context), widthDp)
    }

    fun tintFocusStroke(view: View?, context: Context, widthDp: Int = 3) {
        tintStroke(view, getFocusColor(context), widthDp)
    }

    /**
     * The border variant defaults to 2 dp, while the accent and focus variants default to 3 dp.
     */
    fun tintBorderStroke(view: View?, context: Context, widthDp: Int = 2) {
        tintStroke(view, getBorderColor(context), widthDp)
    }

    /**
     * Rounded rectangle with solid fill and stroke; radius and stroke width are given in dp and
     * converted with dp().
     */
    fun createBorderDrawable(
        context: Context,
        fillColor: Int,
        strokeColor: Int,
        radiusDp: Int,
        strokeWidthDp: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fillColor)
            setStroke(dp(context, strokeWidthDp), strokeColor)
        }
    }

    /**
     * Builds both backgrounds once and swaps them on focus changes, replacing any focus listener
     * already set on the view. Default colors are read from the palette at call time, so a later
     * palette change reaches these drawables only when this method runs again.
     */
    fun applyFocusBorder(
        view: View?,
        context: Context,
        fillColor: Int = Color.TRANSPARENT,
        normalStrokeColor: Int = getBorderColor(context),
        focusedStrokeColor: Int = getFocusColor(context),
        radiusDp: Int = 14,
        normalStrokeWidthDp: Int = 1,
        focusedStrokeWidthDp: Int = 3
    ) {
        if (view == null) return

        val normalBg = createBorderDrawable(
            context = context,
            fillColor = fillColor,
            strokeColor = normalStrokeColor,
            radiusDp = radiusDp,
            strokeWidthDp = normalStrokeWidthDp
        )

        val focusedBg = createBorderDrawable(
            context = context,
            fillColor = fillColor,
            strokeColor = focusedStrokeColor,
            radiusDp = radiusDp,
            strokeWidthDp = focusedStrokeWidthDp
        )

        // Sets the starting state now, because the listener fires only on later focus changes.
        view.background = if (view.hasFocus()) focusedBg else normalBg

        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) focusedBg else normalBg
        }
    }

    /**
     * Pílula translúcida na cor de botão da paleta; no foco o preenchimento clareia
     * e a borda fica mais grossa.
     */
    fun createThemedPillDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 14,
        normalStrokeWidthDp: Int = 1,
        focusedStrokeWidthDp: Int = 2,
        fillAlphaPercent: Int = getPalette(context).buttonPillOpacityPercent,
        focusedFillLighten: Float = 0.12f,
        borderColorOverride: Int? = null,
        fillColorOverride: Int? = null
    ): GradientDrawable {
        // fillColorOverride and borderColorOverride take precedence over the palette's button and
        // border colors.
        val baseColor = fillColorOverride ?: getButtonColor(context)
        // Percent to 0..255 alpha, e.g. the default pill opacity 50 gives 127.5, which rounds to
        // 128.
        val alpha = (fillAlphaPercent.coerceIn(0, 100) / 100f * 255f).roundToInt()
        val fillColor = withAlpha(baseColor, alpha)
        // The focused fill is the base color moved 12 percent toward white by default, with the
        // same alpha.
        val focusedColor = withAlpha(lighten(baseColor, focusedFillLighten), alpha)
        val strokeColor = borderColorOverride ?: getBorderColor(context)
        val strokeWidth = if (hasFocus) focusedStrokeWidthDp else normalStrokeWidthDp

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(if (hasFocus) focusedColor else fillColor)
            setStroke(dp(context, strokeWidth), strokeColor)
        }
    }

    /** Fundo transparente com borda apenas quando focado. */
    fun createFocusOnlyBorderDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 18,
        focusedStrokeWidthDp: Int = 3,
        strokeColor: Int = getBorderColor(context)
    ): GradientDrawable {
        // The unfocused state has zero stroke width and a transparent stroke, so only the
        // transparent rounded bounds remain.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(
                if (hasFocus) dp(context, focusedStrokeWidthDp) else 0,
                if (hasFocus) strokeColor else Color.TRANSPARENT
            )
        }
    }

    /**
     * Botões de controle do player: fundo preto translúcido e, quando focado,
     * borda na cor de foco da paleta.
     */
    fun createPlayerControlDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 18,
        focusedStrokeWidthDp: Int = 3,
        fillColor: Int = Color.argb(235, 18, 18, 18),
        focusedStrokeColor: Int = getFocusColor(context)
    ): GradientDrawable {
        // fillColor defaults to alpha 235 with all three channels at 18; callers can override both
        // the fill and the focused stroke color.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fillColor)
            if (hasFocus) {
                setStroke(dp(context, focusedStrokeWidthDp), focusedStrokeColor)
            } else {
                setStroke(0, Color.TRANSPARENT)
            }
        }
    }

    /** Aplica o estilo de controle do player e o atualiza conforme o foco. */
    fun applyConfigButtonStyle(view: View?, context: Context) {
        // A fresh drawable is built on every focus change, so the focus color is read from the
        // palette each time.
        if (view == null) return
        view.background = createPlayerControlDrawable(context, view.hasFocus())
        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = createPlayerControlDrawable(context, hasFocus)
        }
    }

    /**
     * MODELO PREMIUM 4:
     * card de vidro translúcido na cor de botão da paleta; no foco o preenchimento
     * clareia e recebe borda na cor de destaque.
     */
    fun createPremium4CardDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 16,
        fillAlphaPercent: Int = 12
    ): GradientDrawable {
        // With the default fillAlphaPercent of 12, the normal fill has alpha 31 (30.6 rounded);
        // the focused fill is 10 percent lighter at 20 percent, alpha 51, and the added 8 points
        // are capped at 100.
        val headerColor = getButtonColor(context)
        val normalHeaderColor = withOpacityPercent(headerColor, fillAlphaPercent)
        val focusHeaderColor = withOpacityPercent(
            lighten(headerColor, 0.10f),
            (fillAlphaPercent + 8).coerceAtMost(100)
        )
        val borderColor = if (hasFocus) getAccentColor(context) else Color.TRANSPARENT
        val borderWidthDp = if (hasFocus) 3 else 0
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(if (hasFocus) focusHeaderColor else normalHeaderColor)
            setStroke(if (hasFocus) dp(context, borderWidthDp) else 0, borderColor)
        }
    }

    fun applyPremium4CardStyle(view: View?, context: Context) {
        if (view == null) return
        // Radius 0 gives square corners whatever createPremium4CardDrawable's own default of 16.
        val radiusDp = 0
        fun applyState(hasFocus: Boolean) {
            view.background = createPremium4CardDrawable(context, hasFocus, radiusDp = radiusDp)
            // Scale is forced back to 1 in both states, so the card is never shown scaled.
            view.scaleX = 1f
            view.scaleY = 1f
        }
        applyState(view.hasFocus())
        // Replaces any existing focus listener with one that rebuilds the background.
        view.setOnFocusChangeListener { v, hasFocus -> applyState(hasFocus) }
    }

    /**
     * Barra de progresso arredondada: trilho com borda e preenchimento recortado
     * na cor de destaque.
     */
    fun createAccentProgressDrawable(
        context: Context,
        backgroundColor: Int = Color.parseColor("#22121212"),
        accentColor: Int = getAccentColor(context),
        borderColor: Int = getBorderColor(context)
    ): LayerDrawable {
        // 999 dp far exceeds any bar's half-height, so the ends are drawn fully rounded.
        val radius = dp(context, 999).toFloat()
        val borderWidth = dp(context, 1)
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(backgroundColor)
            setStroke(borderWidth, borderColor)
        }
        val fill = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(accentColor)
        }
        // The ClipDrawable shows a slice of the fill from the start edge in proportion to its
        // level, which ProgressBar sets from the progress value.
        val clipped = ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)
        // These ids let ProgressBar find the track and the progress layer inside the
        // LayerDrawable.
        return LayerDrawable(arrayOf(bg, clipped)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    fun tintBorderProgress(progressBar: ProgressBar?, context: Context) {
        if (progressBar == null) return
        val borderColor = getBorderColor(context)
        // Track is the border color at alpha 95 out of 255; progress and indeterminate tint use
        // the border color unchanged.
        val trackColor = Color.argb(95, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor))
        try {
            progressBar.progressTintList = ColorStateList.valueOf(borderColor)
            progressBar.progressBackgroundTintList = ColorStateList.valueOf(trackColor)
            progressBar.indeterminateTintList = ColorStateList.valueOf(borderColor)
        } catch (_: Exception) {
        }
        // The drawable is replaced afterwards with the rounded one, with no outline; each step has
        // its own try so a failure in tinting does not skip this one.
        try {
            progressBar.progressDrawable = createAccentProgressDrawable(
                context = context,
                backgroundColor = trackColor,
                accentColor = borderColor,
                borderColor = Color.TRANSPARENT
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Accent-colored progress over a dark track at alpha 160, then a rounded drawable outlined in
     * the border color.
     */
    fun tintProgress(progressBar: ProgressBar?, context: Context) {
        if (progressBar == null) return
        val accentColor = getAccentColor(context)
        val borderColor = getBorderColor(context)
        try {
            progressBar.progressTintList = ColorStateList.valueOf(accentColor)
            progressBar.progressBackgroundTintList = ColorStateList.valueOf(Color.argb(160, 18, 18, 18))
            progressBar.indeterminateTintList = ColorStateList.valueOf(accentColor)
        } catch (_: Exception) {
        }
        try {
            progressBar.progressDrawable = createAccentProgressDrawable(context, accentColor = accentColor, borderColor = borderColor)
        } catch (_: Exception) {
        }
    }

    /**
     * StateListDrawable in the palette's button color at the configured normal and pressed
     * opacities, lightened 12 percent when focused, with a 1 dp border that becomes 2 dp when
     * pressed or focused.
     */
    private fun applyThemedActionButton(button: Button, palette: Palette) {
        val ctx = button.context
        val baseColor = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val normalFill = withOpacityPercent(baseColor, palette.buttonOpacityPercent)
        val normalStroke = getBorderColor(ctx)
        val pressedFill = withOpacityPercent(baseColor, palette.buttonPressedOpacityPercent)
        val focusedFill = withOpacityPercent(lighten(baseColor, 0.12f), palette.buttonOpacityPercent)
        val height = button.height
        // height is 0 before layout, which counts as not a pill. Example at density 2: 42 dp is 84
        // px, so a laid-out height of 80 px gets radius 16 and 100 px gets 22.
        val isPill = height > 0 && height <= dp(ctx, 42)
        button.background = createStatefulShapeDrawable(
            shape = GradientDrawable.RECTANGLE,
            cornerRadiusDp = if (isPill) 16 else 22,
            normalFill = normalFill,
            focusedFill = focusedFill,
            pressedFill = pressedFill,
            strokeColor = normalStroke,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2,
            ctx = ctx
        )
        button.setTextColor(parseColorSafe(palette.textOnAccentHex, DEFAULT_TEXT_ON_ACCENT_HEX))
    }

    private fun applyThemedIconButton(button: ImageButton, palette: Palette) {
        val ctx = button.context
        val baseColor = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val normalFill = withOpacityPercent(baseColor, palette.buttonOpacityPercent)
        val normalStroke = getBorderColor(ctx)
        val pressedFill = withOpacityPercent(baseColor, palette.buttonPressedOpacityPercent)
        val focusedFill = withOpacityPercent(lighten(baseColor, 0.12f), palette.buttonOpacityPercent)
        val lp = button.layoutParams
        // Near-square layout sizes become an oval. Example at density 2: width 120 and height 112
        // differ by 8 px, within 16 px, so an oval is used; WRAP_CONTENT or MATCH_PARENT are not
        // positive and give a rounded rectangle.
        val isSquare = lp != null && lp.width > 0 && lp.height > 0 && abs(lp.width - lp.height) <= dp(ctx, 8)
        button.background = createStatefulShapeDrawable(
            shape = if (isSquare) GradientDrawable.OVAL else GradientDrawable.RECTANGLE,
            cornerRadiusDp = if (isSquare) 999 else 16,
            normalFill = normalFill,
            focusedFill = focusedFill,
            pressedFill = pressedFill,
            strokeColor = normalStroke,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2,
            ctx = ctx
        )
        // Icon tint uses the text-on-accent color; errors while setting it are ignored.
        try {
            button.imageTintList = ColorStateList.valueOf(parseColorSafe(palette.textOnAccentHex, DEFAULT_TEXT_ON_ACCENT_HEX))
        } catch (_: Exception) {
        }
    }

    /**
     * Padrão Premium 3: fundo escuro com borda clara; no foco e no clique, o preenchimento
     * e a borda usam a cor de foco da paleta.
     */
    private fun applyPremium3BlackFocus(view: View, palette: Palette) {
        // Pressed shows the focus color fully opaque, focused shows it at alpha 235, and the
        // default state is black at alpha 220 with a white stroke at alpha 105.
        val ctx = activityContext(view)
        val accentColor = parseColorSafe(palette.focusHex, DEFAULT_FOCUS_HEX)
        val normalFill = Color.argb(220, 0, 0, 0)
        val normalStroke = Color.argb(105, 255, 255, 255)
        val focusedFill = withAlpha(accentColor, 235)
        val pressedFill = withAlpha(accentColor, 255)
        // Only ImageButtons can be circular. Negative layout constants are compared too, so an
        // ImageButton with WRAP_CONTENT on both sides (difference 0) counts as circular.
        val lp = (view as? ImageButton)?.layoutParams
        val isCircular = lp != null && abs(lp.width - lp.height) <= dp(ctx, 8)
        val radius = if (isCircular) 999 else 9
        // StateListDrawable uses the first entry whose states match, so pressed must precede
        // focused and the empty state set must come last as the fallback.
        val drawable = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                premium3BlackDrawable(isCircular, ctx, radius, pressedFill, accentColor, 2)
            )
            addState(
                intArrayOf(android.R.attr.state_focused),
                premium3BlackDrawable(isCircular, ctx, radius, focusedFill, accentColor, 2)
            )
            addState(
                intArrayOf(),
                premium3BlackDrawable(isCircular, ctx, radius, normalFill, normalStroke, 1)
            )
        }
        view.background = drawable
        // Any TextView, Buttons included, gets white text.
        if (view is TextView) view.setTextColor(Color.WHITE)
    }

    private fun premium3BlackDrawable(
        isCircular: Boolean,
        ctx: Context,
        radius: Int,
        fillColor: Int,
        strokeColor: Int,
        strokeWidthDp: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = if (isCircular) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
            // Ovals ignore corner radius, so it is set only for rectangles.
            if (!isCircular) cornerRadius = dp(ctx, radius).toFloat()
            setColor(fillColor)
            setStroke(dp(ctx, strokeWidthDp), strokeColor)
        }
    }

    private fun createStatefulShapeDrawable(
        shape: Int,
        cornerRadiusDp: Int,
        normalFill: Int,
        focusedFill: Int,
        pressedFill: Int,
        strokeColor: Int,
        normalStrokeWidthDp: Int,
        focusedStrokeWidthDp: Int,
        ctx: Context
    ): Drawable {
        // Each state gets its own GradientDrawable so fills and stroke widths can differ; ovals
        // skip the corner radius.
        fun layer(fillColor: Int, width: Int): GradientDrawable {
            return GradientDrawable().apply {
                this.shape = shape
                if (shape != GradientDrawable.OVAL) {
                    cornerRadius = dp(ctx, cornerRadiusDp).toFloat()
                }
                setColor(fillColor)
                setStroke(dp(ctx, width), strokeColor)
            }
        }
        return StateListDrawable().apply {
            // Pressed and focused share the thicker stroke; order matters because the first
            // matching entry wins.
            addState(intArrayOf(android.R.attr.state_pressed), layer(pressedFill, focusedStrokeWidthDp))
            addState(intArrayOf(android.R.attr.state_focused), layer(focusedFill, focusedStrokeWidthDp))
            addState(intArrayOf(), layer(normalFill, normalStrokeWidthDp))
        }
    }

    /**
     * Estilo premium para abas/categorias.
     * Transparente sem foco; no foco, vidro translúcido com borda na cor de destaque.
     */
    fun createPremium4TabDrawable(
        context: Context,
        focused: Boolean = false,
        selected: Boolean = false
    ): GradientDrawable {
        // Fill opacity follows the pressed opacity clamped to 24..72; the default 70 stays 70 and
        // becomes alpha 179 (178.5 rounded).
        val palette = getPalette(context)
        val baseColor = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val fillAlpha = palette.buttonPressedOpacityPercent
        val fillColor = when {
            focused -> withOpacityPercent(lighten(baseColor, 0.10f), fillAlpha.coerceIn(24, 72))
            else -> Color.TRANSPARENT
        }
        val strokeColor = if (focused) parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX) else Color.TRANSPARENT
        val strokeWidth = if (focused) 2 else 0
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, 20).toFloat()
            setColor(fillColor)
            setStroke(dp(context, strokeWidth), strokeColor)
        }
    }

    /**
     * Estilo Premium 4 para botões de navegação: fundo claro e texto escuro no foco,
     * no toque ou quando selecionado; transparente com texto branco nos demais casos.
     */
    fun applyPremium4NavButton(
        button: Button?,
        context: Context,
        selected: Boolean = false
    ) {
        if (button == null) return

        // normalColor fills the focused or pressed state and selectedColor the selected but
        // unfocused state, per navButtonDrawable.
        val normalColor = Color.parseColor("#E8F0F7")
        val selectedColor = Color.parseColor("#DCE6EE")

        // defaultFocusHighlightEnabled exists from API 26, so it is set only there; turning it off
        // stops the system highlight drawing over the custom background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try { button.defaultFocusHighlightEnabled = false } catch (_: Exception) {}
        }

        fun apply(focusedState: Boolean) {
            applyNavState(selected, context, normalColor, selectedColor, button, focusedState)
        }

        // The initial state treats a pressed button like a focused one.
        apply(button.hasFocus() || button.isPressed)

        // Focus changes repaint the button; the selected argument captured here stays fixed, while
        // isSelected and isActivated are rechecked on every repaint.
        button.setOnFocusChangeListener { v, f ->
            (v as? Button)?.let { applyNavState(selected, context, normalColor, selectedColor, it, f) }
        }

        // Touch down shows the highlighted state at once; on up or cancel the state is restored 90
        // ms later from the real focus. Returning false leaves the event to the button, so clicks
        // still fire.
        button.setOnTouchListener { v, event ->
            val b = v as? Button ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> applyNavState(selected, context, normalColor, selectedColor, b, true)
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> v.postDelayed({ applyNavState(selected, context, normalColor, selectedColor, b, b.hasFocus()) }, 90)
            }
            false
        }
    }

    private fun navButtonDrawable(
        context: Context,
        normalColor: Int,
        selectedColor: Int,
        focusedState: Boolean,
        selected: Boolean
    ): GradientDrawable {
        // Focus takes priority over selection; an unfocused, unselected button is transparent.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, 16).toFloat()
            setColor(
                when {
                    focusedState -> normalColor
                    selected -> selectedColor
                    else -> Color.TRANSPARENT
                }
            )
        }
    }


    /**
     * Clears tint, foreground, animation and state-list animator before setting the background, so
     * nothing from the theme or an earlier style draws over it or animates it.
     */
    private fun applyNavState(
        selected: Boolean,
        context: Context,
        normalColor: Int,
        selectedColor: Int,
        button: Button,
        focusedState: Boolean
    ) {
        // LIMPA efeitos/tints antigos antes de aplicar o novo estado.
        try { button.backgroundTintList = null } catch (_: Exception) {}
        try { button.foreground = null } catch (_: Exception) {}
        try { button.clearAnimation() } catch (_: Exception) {}
        button.stateListAnimator = null
        button.isAllCaps = false
        // The button counts as selected when the caller said so or the view is currently selected
        // or activated.
        button.background = navButtonDrawable(
            context,
            normalColor,
            selectedColor,
            focusedState,
            selected || button.isSelected || button.isActivated
        )
        // Dark text whenever the background is light (focused or selected), white otherwise.
        button.setTextColor(if (focusedState || selected || button.isSelected || button.isActivated) Color.parseColor("#101820") else Color.WHITE)
        button.scaleX = 1f
        button.scaleY = 1f
        button.alpha = 1f
        // Skips drawable state transitions so the new background appears immediately.
        try { button.jumpDrawablesToCurrentState() } catch (_: Exception) {}
        button.invalidate()
    }

    /**
     * Campo de pesquisa neutro: borda branca discreta; a cor de destaque
     * só aparece na borda quando o campo recebe foco.
     */
    fun applyNeutralSearchField(editText: EditText?, context: Context) {
        if (editText == null) return
        val radius = dp(context, 14).toFloat()
        val baseFill = Color.parseColor("#14181F")
        val normalStroke = withOpacityPercent(Color.WHITE, 20)
        // The unfocused stroke is white at 20 percent (alpha 51) and 1 dp; the focused one is the
        // palette accent at 2 dp.
        val focusedStroke = getAccentColor(context)

        fun drawable(stroke: Int, widthDp: Int): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(baseFill)
            setStroke(dp(context, widthDp), stroke)
        }

        val normal = drawable(normalStroke, 1)
        val focused = drawable(focusedStroke, 2)

        // Clearing backgroundTintList after the background is set keeps a theme tint from
        // recoloring the custom drawable.
        editText.background = if (editText.hasFocus()) focused else normal
        try { editText.backgroundTintList = null } catch (_: Exception) {}
        editText.setTextColor(Color.WHITE)
        editText.setHintTextColor(withOpacityPercent(Color.WHITE, 55))

        editText.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) focused else normal
            // Unfocused fields are dimmed to 0.97 alpha; only this listener sets alpha, so the
            // field starts at whatever alpha it already had.
            v.alpha = if (hasFocus) 1f else 0.97f
        }
    }

    /**
     * Chip com contorno na cor de destaque e preenchimento da mesma cor em baixa opacidade.
     */
    fun applyAccentOutlineChip(view: View?, context: Context, focused: Boolean = false, solidAlphaPercent: Int = 8) {
        // Fill is the accent at solidAlphaPercent, so the default 8 gives alpha 20 (20.4 rounded);
        // the stroke is 2 dp when focused and 1 dp otherwise. Nothing updates it on focus change,
        // so callers pass the state.
        if (view == null) return
        val stroke = getAccentColor(context)
        view.background = createBorderDrawable(
            context = context,
            fillColor = withOpacityPercent(stroke, solidAlphaPercent),
            strokeColor = stroke,
            radiusDp = 16,
            strokeWidthDp = if (focused) 2 else 1
        )
    }

    /**
     * Replaces only the alpha channel, clamped to 0..255, keeping red, green and blue.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        val safeAlpha = alpha.coerceIn(0, 255)
        return Color.argb(
            safeAlpha,
            Color.red(color),
            Color.green(color),
            Color.blue(color)
        )
    }

    /**
     * Maps percent to alpha with rounding: 55 gives 140, 70 gives 179, 100 gives 255; values
     * outside 0..100 are clamped first.
     */
    private fun withOpacityPercent(color: Int, percent: Int): Int {
        val alpha = (percent.coerceIn(0, 100) / 100f * 255f).roundToInt()
        return withAlpha(color, alpha)
    }

    /**
     * Moves each channel toward 255 by ratio of the remaining distance, keeping alpha. Example
     * with ratio 0.12: a channel of 100 becomes 100 + 155 × 0.12 = 118.6, rounded to 119; ratio is
     * clamped to 0..1.
     */
    private fun lighten(color: Int, ratio: Float): Int {
        val r = (Color.red(color) + ((255 - Color.red(color)) * ratio.coerceIn(0f, 1f))).roundToInt()
        val g = (Color.green(color) + ((255 - Color.green(color)) * ratio.coerceIn(0f, 1f))).roundToInt()
        val b = (Color.blue(color) + ((255 - Color.blue(color)) * ratio.coerceIn(0f, 1f))).roundToInt()
        return Color.argb(Color.alpha(color), r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))
    }

    private fun applyNow(activity: Activity, palette: Palette, previousPalette: Palette? = null) {
        // Does nothing while the activity has no window or decor view.
        val root = activity.window?.decorView?.rootView ?: return
        applyRecursive(root, palette, previousPalette)
    }

    /**
     * Tag keywords are matched case-insensitively in the order below and only the first match
     * applies, so a tag holding both premium3BlackFocus and accentFill gets only the former.
     */
    private fun applyRecursive(view: View, palette: Palette, previousPalette: Palette? = null) {
        // Non-string tags are matched through toString(); a null tag becomes empty and matches
        // nothing.
        val tag = view.tag?.toString()?.trim().orEmpty()

        when {
            tag.contains("premium3BlackFocus", ignoreCase = true) -> {
                applyPremium3BlackFocus(view, palette)
            }
            // ImageButtons and Buttons get stateful backgrounds; any other view has its existing
            // background filled with the button color at the normal opacity.
            tag.contains("accentFill", ignoreCase = true) -> {
                when (view) {
                    is ImageButton -> applyThemedIconButton(view, palette)
                    is Button -> applyThemedActionButton(view, palette)
                    else -> tintAccentBackground(
                        view,
                        withOpacityPercent(parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX), palette.buttonOpacityPercent)
                    )
                }
            }
            // Fill is the button color at 10 percent normally and the accent at 28 or 42 percent
            // when focused or pressed, outlined in the border color.
            tag.contains("accentFocus", ignoreCase = true) -> {
                val ctx = activityContext(view)
                val accentColor = parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX)
                val strokeColor = parseColorSafe(palette.borderHex, DEFAULT_BORDER_HEX)

                val normalFill = withOpacityPercent(parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX), 10)
                val focusedFill = withOpacityPercent(accentColor, 28)
                val pressedFill = withOpacityPercent(accentColor, 42)

                val isImageButton = view is ImageButton
                val lp = (view as? ImageButton)?.layoutParams
                // Equal width and height count even when both hold the same layout constant, such
                // as WRAP_CONTENT; otherwise positive sizes within 8 dp count as square. Every
                // ImageButton gets radius 999, which matters only when it is not an oval.
                val isSquare = isImageButton && lp != null &&
                    (lp.width == lp.height || (lp.width > 0 && lp.height > 0 && abs(lp.width - lp.height) <= dp(ctx, 8)))

                view.background = createStatefulShapeDrawable(
                    shape = if (isSquare) GradientDrawable.OVAL else GradientDrawable.RECTANGLE,
                    cornerRadiusDp = if (isImageButton) 999 else 16,
                    normalFill = normalFill,
                    focusedFill = focusedFill,
                    pressedFill = pressedFill,
                    strokeColor = strokeColor,
                    normalStrokeWidthDp = 1,
                    focusedStrokeWidthDp = 2,
                    ctx = ctx
                )
            }
            tag.contains("accentStroke", ignoreCase = true) -> {
                val ctx = activityContext(view)
                // Width in dp is the text after the keyword: accentStroke3 gives 3, while
                // accentStroke alone leaves an empty string, which fails toIntOrNull and falls
                // back to 2. The stroke uses the border color, not the accent.
                val width = tag.substringAfter("accentStroke", "2").toIntOrNull() ?: 2
                applyStroke(view.background, getBorderColor(ctx), dp(ctx, width))
                view.invalidate()
            }
            tag.contains("accentText", ignoreCase = true) && view is TextView -> {
                view.setTextColor(parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX))
            }
            tag.contains("accentIcon", ignoreCase = true) && view is ImageView -> {
                view.imageTintList = ColorStateList.valueOf(parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX))
            }
            tag.contains("accentProgress", ignoreCase = true) && view is ProgressBar -> {
                tintProgress(view, activityContext(view))
            }
        }
        // Runs for every view, whether or not a tag matched, after any tag style has been set.
        applyLegacyAccentCompatibility(view, palette, previousPalette)

        // Every EditText gets the border color as background tint and every ProgressBar is
        // restyled by tintProgress, whatever its tag.
        when (view) {
            is EditText -> {
                try {
                    view.backgroundTintList = ColorStateList.valueOf(getBorderColor(activityContext(view)))
                } catch (_: Exception) {
                }
            }
            is ProgressBar -> tintProgress(view, activityContext(view))
        }

        // Listas/grids reciclam ViewHolders: cada item é repintado ao ser anexado à tela.
        if (view is RecyclerView) {
            // add returns false for a RecyclerView already in the set, so each instance gets one
            // listener even when the tree is painted many times.
            val shouldHook = synchronized(hookedRecyclerViews) { hookedRecyclerViews.add(view) }
            if (shouldHook) {
                view.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                    override fun onChildViewAttachedToWindow(child: View) {
                        // Attached items are painted with the palette current at attach time and
                        // no previous palette, so only legacy-range colors are swapped there.
                        try { applyRecursive(child, getPalette(child.context), null) } catch (_: Throwable) {}
                    }

                    override fun onChildViewDetachedFromWindow(child: View) = Unit
                })
            }
        }

        // Children are visited depth first after their parent, with the same palettes.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                applyRecursive(view.getChildAt(index), palette, previousPalette)
            }
        }
    }


    /**
     * Compatibilidade com layouts antigos: troca pela cor de destaque atual as cores
     * legadas ou da paleta anterior em texto, tints e fundos; fundos de views focadas
     * recebem a borda na cor de foco.
     */
    private fun applyLegacyAccentCompatibility(
        view: View,
        palette: Palette,
        previousPalette: Palette? = null
    ) {
        // Every replacement uses the current accent color, even for colors matched from the
        // previous palette's border, button or focus entries.
        val accentColor = parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX)

        try {
            if (view is TextView) {
                val currentText = view.currentTextColor
                // currentTextColor is the color for the current state only; other states in the
                // text color list are not compared.
                if (isManagedAccentColor(currentText, previousPalette)) {
                    view.setTextColor(accentColor)
                }
            }
        } catch (_: Throwable) {
        }

        try {
            if (view is ImageView) {
                // Only the default color of the tint list is compared, and a match is replaced by
                // a single-color list, so per-state tint colors are dropped.
                val tint = view.imageTintList?.defaultColor
                if (tint != null && isManagedAccentColor(tint, previousPalette)) {
                    view.imageTintList = ColorStateList.valueOf(accentColor)
                }
            }
        } catch (_: Throwable) {
        }

        try {
            if (view is CompoundButton) {
                val tint = view.buttonTintList?.defaultColor
                if (tint != null && isManagedAccentColor(tint, previousPalette)) {
                    view.buttonTintList = ColorStateList.valueOf(accentColor)
                }
            }
        } catch (_: Throwable) {
        }

        try {
            val tint = view.backgroundTintList?.defaultColor
            if (tint != null && isManagedAccentColor(tint, previousPalette)) {
                view.backgroundTintList = ColorStateList.valueOf(accentColor)
            }
        } catch (_: Throwable) {
        }

        try {
            when (val bg = view.background) {
                is GradientDrawable -> {
                    // color is null when the drawable has no solid color, which skips the fill
                    // check.
                    val fill = bg.color?.defaultColor
                    if (fill != null && isManagedAccentColor(fill, previousPalette)) {
                        // mutate first so the change does not spread to other views sharing the
                        // drawable's constant state.
                        bg.mutate()
                        bg.setColor(accentColor)
                    }

                    // Focused, focusable views other than list views get a 2 dp stroke in the
                    // focus color on their existing shape; this happens only during this pass, not
                    // from a focus listener.
                    if (view.isFocused && view.isFocusable && view !is AbsListView) {
                        bg.mutate()
                        bg.setStroke(
                            dp(view.context, 2),
                            parseColorSafe(palette.focusHex, DEFAULT_FOCUS_HEX)
                        )
                    }
                }
                is ColorDrawable -> {
                    // Compared with alpha ignored; a match is replaced by the accent color,
                    // including the accent's own alpha.
                    if (isManagedAccentColor(bg.color, previousPalette)) bg.color = accentColor
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Reconhece cores de destaque legadas ou cores da paleta anterior,
     * ignorando o alpha nesta comparação.
     */
    private fun isManagedAccentColor(color: Int, previousPalette: Palette?): Boolean {
        // Colors in the legacy range always count; otherwise they must match the previous
        // palette's accent, border, button or focus color. Alpha is masked off, so a button fill
        // at 55 percent opacity still matches its opaque palette color.
        if (isLegacyAccentColor(color)) return true
        val previous = previousPalette ?: return false
        val rgb = color and 0x00FFFFFF
        return rgb == (parseColorSafe(previous.accentHex, DEFAULT_ACCENT_HEX) and 0x00FFFFFF) ||
            rgb == (parseColorSafe(previous.borderHex, DEFAULT_BORDER_HEX) and 0x00FFFFFF) ||
            rgb == (parseColorSafe(previous.buttonHex, DEFAULT_BUTTON_HEX) and 0x00FFFFFF) ||
            rgb == (parseColorSafe(previous.focusHex, DEFAULT_FOCUS_HEX) and 0x00FFFFFF)
    }

    /**
     * Matches colors whose red clearly exceeds green and blue. Example: red 200, green 60, blue 80
     * passes (200 ≥ 135, 200 ≥ 115, 200 ≥ 115, 60 ≤ 130, 80 ≤ 145); red 120 fails the first test.
     */
    private fun isLegacyAccentColor(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return r >= 135 && r >= g + 55 && r >= b + 35 && g <= 130 && b <= 145
    }

    /**
     * Returns the view's own context; nothing is unwrapped to an Activity.
     */
    private fun activityContext(view: View): Context = view.context

    /**
     * Returns null when the route is blank, the response is unsuccessful or has no body, or
     * anything throws, parsing included.
     */
    private fun fetchRemotePalette(): Palette? {
        val ctx = runCatching { TheFullTvApp.instance.applicationContext }.getOrNull()
        // The MAC is passed to the route as a parameter; if the application instance or the MAC
        // lookup fails it is sent as an empty string.
        val mac = ctx?.let { runCatching { PanelPaymentClient.resolveMac(it) }.getOrDefault("") }.orEmpty()
        return try {
            // The return inside ifBlank exits the whole function with null when no route is
            // available.
            val url = VxEndpointRuntime.appRoute("app_theme", mapOf("mac" to mac)).ifBlank { return null }
            val req = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "THEFULLTV/Accent")
                .build()

            // use closes the response; the body is checked for null and then read fully into a
            // string.
            http.newCall(req).execute().use { response ->
                if (!response.isSuccessful || response.body == null) return null
                parsePalette(response.body!!.string())
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Accepts either a JSON object or a bare color string as the whole body; a blank body gives
     * null.
     */
    private fun parsePalette(body: String): Palette? {
        val raw = body.trim()
        if (raw.isBlank()) return null

        return try {
            val json = JSONObject(raw)
            // Accent is the first usable value among accent_color, app_color and color; optString
            // gives an empty string for absent keys, which firstValid skips. Example: only color
            // set to 'f80' gives accent '#FF8800'.
            val accent = firstValid(
                json.optString("accent_color"),
                json.optString("app_color"),
                json.optString("color"),
                DEFAULT_ACCENT_HEX
            )
            // Border, button and focus fall back to the resolved accent before their own defaults,
            // so a payload with only an accent colors all four alike.
            val border = firstValid(
                json.optString("border_color"),
                accent,
                DEFAULT_BORDER_HEX
            )
            val button = firstValid(
                json.optString("button_color"),
                accent,
                DEFAULT_BUTTON_HEX
            )
            val focus = firstValid(
                json.optString("focus_color"),
                accent,
                DEFAULT_FOCUS_HEX
            )
            // The text color never falls back to the accent.
            val textOnAccent = firstValid(
                json.optString("text_on_accent"),
                DEFAULT_TEXT_ON_ACCENT_HEX
            )

            // Colors here are already in the normalized '#RRGGBB' or '#AARRGGBB' form returned by
            // firstValid.
            Palette(
                accentHex = accent,
                borderHex = border,
                buttonHex = button,
                focusHex = focus,
                textOnAccentHex = textOnAccent,
                buttonOpacityPercent = normalizePercent(
                    json.firstInt("button_opacity", DEFAULT_BUTTON_OPACITY_PERCENT),
                    DEFAULT_BUTTON_OPACITY_PERCENT
                ),
                buttonPressedOpacityPercent = normalizePercent(
                    json.firstInt("button_pressed_opacity", DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT),
                    DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT
                ),
                buttonPillOpacityPercent = normalizePercent(
                    json.firstInt("button_pill_opacity", DEFAULT_BUTTON_PILL_OPACITY_PERCENT),
                    DEFAULT_BUTTON_PILL_OPACITY_PERCENT
                ),
                buttonTransparencyMode = normalizeMode(json.optString("button_transparency_mode"))
            )
        } catch (_: Exception) {
            // A non-JSON body that is itself a color, such as 'ff8800', is used for all four
            // colors exactly as sent, and the rest take defaults; any other body yields null.
            if (isValidHex(raw)) {
                Palette(
                    accentHex = raw,
                    borderHex = raw,
                    buttonHex = raw,
                    focusHex = raw,
                    textOnAccentHex = DEFAULT_TEXT_ON_ACCENT_HEX,
                    buttonOpacityPercent = DEFAULT_BUTTON_OPACITY_PERCENT,
                    buttonPressedOpacityPercent = DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT,
                    buttonPillOpacityPercent = DEFAULT_BUTTON_PILL_OPACITY_PERCENT,
                    buttonTransparencyMode = DEFAULT_BUTTON_TRANSPARENCY_MODE
                )
            } else {
                null
            }
        }
    }

    /**
     * Replaces the cache first, so getPalette returns the new palette at once, then writes the
     * scoped keys asynchronously through apply().
     */
    private fun savePalette(context: Context, palette: Palette) {
        val ownerId = currentOwner(context)
        cachedPalette = palette
        cachedPaletteOwner = ownerId

        val editor = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(scopedKey(KEY_ACCENT, ownerId), palette.accentHex)
            .putString(scopedKey(KEY_BORDER, ownerId), palette.borderHex)
            .putString(scopedKey(KEY_BUTTON, ownerId), palette.buttonHex)
            .putString(scopedKey(KEY_FOCUS, ownerId), palette.focusHex)
            .putString(scopedKey(KEY_TEXT_ON_ACCENT, ownerId), palette.textOnAccentHex)
            .putInt(scopedKey(KEY_BUTTON_OPACITY, ownerId), palette.buttonOpacityPercent)
            .putInt(scopedKey(KEY_BUTTON_PRESSED_OPACITY, ownerId), palette.buttonPressedOpacityPercent)
            .putInt(scopedKey(KEY_BUTTON_PILL_OPACITY, ownerId), palette.buttonPillOpacityPercent)
            .putString(
                scopedKey(KEY_BUTTON_TRANSPARENCY_MODE, ownerId),
                palette.buttonTransparencyMode
            )

        // Compatibilidade para admin/owner 0: mantém as chaves globais antigas.
        if (ownerId == 0) {
            // Owner 0 also writes the unscoped keys, which readColor, readOpacity and readMode
            // fall back to for that owner only.
            editor
                .putString(KEY_ACCENT, palette.accentHex)
                .putString(KEY_BORDER, palette.borderHex)
                .putString(KEY_BUTTON, palette.buttonHex)
                .putString(KEY_FOCUS, palette.focusHex)
                .putString(KEY_TEXT_ON_ACCENT, palette.textOnAccentHex)
                .putInt(KEY_BUTTON_OPACITY, palette.buttonOpacityPercent)
                .putInt(KEY_BUTTON_PRESSED_OPACITY, palette.buttonPressedOpacityPercent)
                .putInt(KEY_BUTTON_PILL_OPACITY, palette.buttonPillOpacityPercent)
                .putString(KEY_BUTTON_TRANSPARENCY_MODE, palette.buttonTransparencyMode)
        }
        editor.apply()
    }

    /**
     * Reads an int that may arrive as a number or a numeric string: getInt is tried first, then
     * optString parsed with toIntOrNull; an absent key, JSON null or text like "abc" gives the
     * default, while "70" gives 70.
     */
    private fun org.json.JSONObject.firstInt(key: String, default: Int): Int {
        return if (has(key) && !isNull(key)) runCatching { getInt(key) }.getOrNull()
            ?: optString(key).toIntOrNull() ?: default else default
    }

    /**
     * Clamps to 0..100: 150 becomes 100 and -3 becomes 0.
     */
    private fun normalizePercent(value: Int, default: Int): Int =
        value.coerceIn(0, 100).takeIf { it in 0..100 } ?: default

    /**
     * Trims and lower-cases, keeping only the three accepted words; null, blank or any other text
     * becomes the default mode.
     */
    private fun normalizeMode(value: String?): String {
        val normalized = value?.trim().orEmpty().lowercase(Locale.ROOT)
        return if (normalized == "fraco" || normalized == "medio" || normalized == "forte") {
            normalized
        } else {
            DEFAULT_BUTTON_TRANSPARENCY_MODE
        }
    }

    /**
     * Returns the first candidate that normalizes, in its normalized form; if none does,
     * DEFAULT_ACCENT_HEX is returned, though each caller lists a default hex last.
     */
    private fun firstValid(vararg candidates: String?): String {
        for (candidate in candidates) {
            val normalized = normalizeColorString(candidate)
            if (!normalized.isNullOrBlank()) return normalized
        }
        return DEFAULT_ACCENT_HEX
    }

    /**
     * True when the string normalizes, that is, has 3, 4, 6 or 8 characters after an optional 0x
     * or # prefix; the characters themselves are not checked here.
     */
    private fun isValidHex(value: String?): Boolean = normalizeColorString(value) != null

    /**
     * Tries the value, then the fallback, then the accent default; if Color.parseColor still
     * throws, e.g. on 'ZZZZZZ', which has a valid length, the accent default is parsed instead.
     */
    private fun parseColorSafe(value: String?, fallback: String): Int {
        val normalized = normalizeColorString(value) ?: normalizeColorString(fallback) ?: DEFAULT_ACCENT_HEX
        return try {
            Color.parseColor(normalized)
        } catch (_: Exception) {
            Color.parseColor(DEFAULT_ACCENT_HEX)
        }
    }

    /**
     * Accepts a 0x, # or missing prefix and expands short forms by doubling each digit. Examples:
     * '0xff8800' gives '#FF8800', 'abc' gives '#AABBCC', '#1234' gives '#11223344'; a 5-character
     * value gives null.
     */
    private fun normalizeColorString(value: String?): String? {
        var color = value?.trim().orEmpty()
        if (color.isBlank()) return null

        if (color.startsWith("0x", ignoreCase = true)) {
            color = "#" + color.substring(2)
        }

        if (!color.startsWith("#")) {
            color = "#$color"
        }

        val hex = color.substring(1)
        val normalizedHex = when (hex.length) {
            3 -> hex.map { "$it$it" }.joinToString("")
            4 -> hex.map { "$it$it" }.joinToString("")
            6 -> hex
            8 -> hex
            else -> return null
        }

        return "#${normalizedHex.uppercase(Locale.ROOT)}"
    }

    /**
     * Sets the solid fill of every GradientDrawable reachable through InsetDrawable and
     * LayerDrawable layers and returns true when at least one changed; other drawables return
     * false, which sends tintAccentBackground to its tinting path.
     */
    private fun applyFill(drawable: Drawable?, color: Int = Color.TRANSPARENT): Boolean {
        if (drawable == null) return false

        return when (drawable) {
            is GradientDrawable -> {
                drawable.mutate()
                drawable.setColor(color)
                true
            }

            is InsetDrawable -> applyFill(drawable.drawable, color)

            is LayerDrawable -> {
                var applied = false
                for (index in 0 until drawable.numberOfLayers) {
                    // The child is processed before the flag is read, so every layer is visited
                    // even after one succeeded.
                    val childApplied = applyFill(drawable.getDrawable(index), color)
                    if (childApplied || applied) {
                        applied = true
                    }
                }
                applied
            }

            is RippleDrawable -> {
                var applied = false
                for (index in 0 until drawable.numberOfLayers) {
                    val childApplied = applyFill(drawable.getDrawable(index), color)
                    if (childApplied || applied) {
                        applied = true
                    }
                }
                applied
            }

            else -> false
        }
    }

    /**
     * Same traversal as applyFill but sets the stroke; widthDp goes straight to setStroke, which
     * takes pixels, so callers convert with dp() first.
     */
    private fun applyStroke(drawable: Drawable?, color: Int, widthDp: Int): Boolean {
        if (drawable == null) return false

        return when (drawable) {
            is GradientDrawable -> {
                drawable.mutate()
                drawable.setStroke(widthDp, color)
                true
            }

            is InsetDrawable -> applyStroke(drawable.drawable, color, widthDp)

            is LayerDrawable -> {
                var applied = false
                for (index in 0 until drawable.numberOfLayers) {
                    val childApplied = applyStroke(drawable.getDrawable(index), color, widthDp)
                    if (childApplied || applied) {
                        applied = true
                    }
                }
                applied
            }

            is RippleDrawable -> {
                var applied = false
                for (index in 0 until drawable.numberOfLayers) {
                    val childApplied = applyStroke(drawable.getDrawable(index), color, widthDp)
                    if (childApplied || applied) {
                        applied = true
                    }
                }
                applied
            }

            else -> false
        }
    }
}
