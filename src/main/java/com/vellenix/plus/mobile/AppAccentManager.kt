/*
 * Themes Android views at runtime from a per-owner colour palette that is cached in memory, stored
 * in SharedPreferences and refreshed from a remote JSON endpoint. getPalette finds the owner id,
 * then returns the cached palette for that owner or rebuilds it from owner-scoped preference keys
 * with validated defaults; savePalette writes both the cache and those keys. applyToActivity
 * styles the window tree at once, then fetches on a background thread and styles it again on the
 * UI thread, passing the previous palette so its colours are still recognised. applyRecursive
 * walks the hierarchy, picks styling from view tags, recolours legacy accent tints and hooks each
 * RecyclerView so rows attached later are styled too. The remaining public helpers build
 * GradientDrawable shapes, and many of them swap shapes from focus listeners.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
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
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView

import com.vellenix.plus.PanelPaymentClient
import com.vellenix.plus.R
import com.vellenix.plus.TheFullTvApp
import com.vellenix.plus.VxEndpointRuntime

import java.util.Collections
import java.util.WeakHashMap

import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.roundToInt

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object AppAccentManager {

    /**
     * Preference file holding every palette value; each key below is stored with an owner suffix
     * and, for owner 0 only, also without one.
     */
    private const val PREFS = "app_theme_remote"

    /**
     * Base key names; scopedKey appends the owner suffix before any read or write.
     */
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
     * Fallbacks used whenever a stored or remote value is missing or fails normalizeColorString;
     * DEFAULT_ACCENT_HEX is also the last resort for every parse failure.
     */
    private const val DEFAULT_ACCENT_HEX = "#E50914"
    private const val DEFAULT_BORDER_HEX = "#E50914"
    private const val DEFAULT_BUTTON_HEX = "#E50914"
    private const val DEFAULT_FOCUS_HEX = "#E50914"
    private const val DEFAULT_TEXT_ON_ACCENT_HEX = "#FFFFFF"
    /**
     * Percent values in 0..100, turned into alpha by withOpacityPercent; for example 55 gives 140
     * of 255.
     */
    private const val DEFAULT_BUTTON_OPACITY_PERCENT = 55
    private const val DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT = 70
    private const val DEFAULT_BUTTON_PILL_OPACITY_PERCENT = 50
    /**
     * Must be one of "fraco", "medio" or "forte"; readPaletteMode and normalizeMode replace
     * anything else with this value.
     */
    private const val DEFAULT_BUTTON_TRANSPARENCY_MODE = "medio"

    /**
     * Immutable snapshot of all themable values. Hex fields hold strings that passed isValidHex
     * but may keep their stored form, not the normalized one, so every consumer converts them
     * through parseColorSafe; percent fields stay in 0..100.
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
        val buttonTransparencyMode: String,
    )

    /**
     * RecyclerViews that already carry an AccentAttachListener. The WeakHashMap backing drops an
     * entry once its view is garbage-collected, and add returns false for a view already present,
     * so a second walk does not add a second listener.
     */
    private val hookedRecyclerViews = Collections.newSetFromMap(WeakHashMap<RecyclerView, Boolean>())

    /**
     * Last palette built or saved, shared between the UI thread and the accent-remote thread; it
     * is valid only while cachedPaletteOwner equals the current owner.
     */
    @Volatile
    private var cachedPalette: Palette? = null
    /**
     * Owner id the cache belongs to; -1 never equals currentOwner, which is at least 0, so the
     * first getPalette call always reads preferences.
     */
    @Volatile
    private var cachedPaletteOwner: Int = -1

    /**
     * Owner id from the "revendedor_id" int in "panel_branding". A negative value becomes 0, and
     * any thrown failure, such as the key holding a non-int value, also yields 0, the unscoped
     * owner.
     */
    private fun currentOwner(context: Context): Int = try {
        context.applicationContext
            .getSharedPreferences("panel_branding", Context.MODE_PRIVATE)
            .getInt("revendedor_id", 0)
            .coerceAtLeast(0)
    } catch (_: Throwable) { 0 }

    /**
     * Builds the per-owner key; for example ("accent_color", 7) gives "accent_color_owner_7", and
     * a negative owner maps to suffix 0.
     */
    private fun scopedKey(key: String, ownerId: Int): String =
        "${key}_owner_${ownerId.coerceAtLeast(0)}"

    /**
     * A change of owner id in "panel_branding" misses the cache on the next call, because the
     * cached palette is returned only for the same owner.
     */
    fun getPalette(context: Context): Palette {
        val owner = currentOwner(context)

        cachedPalette?.let {
            if (cachedPaletteOwner == owner) return it
        }

        // The palette is rebuilt field by field; each reader falls back to its own default, so one
        // bad stored value does not reset the others.
        val prefs = context.applicationContext.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val palette = Palette(
            accentHex = prefs.readPaletteValue(owner, KEY_ACCENT, DEFAULT_ACCENT_HEX),
            borderHex = prefs.readPaletteValue(owner, KEY_BORDER, DEFAULT_BORDER_HEX),
            buttonHex = prefs.readPaletteValue(owner, KEY_BUTTON, DEFAULT_BUTTON_HEX),
            focusHex = prefs.readPaletteValue(owner, KEY_FOCUS, DEFAULT_FOCUS_HEX),
            textOnAccentHex = prefs.readPaletteValue(owner, KEY_TEXT_ON_ACCENT, DEFAULT_TEXT_ON_ACCENT_HEX),
            buttonOpacityPercent = prefs.readPaletteOpacity(owner, KEY_BUTTON_OPACITY, DEFAULT_BUTTON_OPACITY_PERCENT),
            buttonPressedOpacityPercent = prefs.readPaletteOpacity(owner, KEY_BUTTON_PRESSED_OPACITY, DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT),
            buttonPillOpacityPercent = prefs.readPaletteOpacity(owner, KEY_BUTTON_PILL_OPACITY, DEFAULT_BUTTON_PILL_OPACITY_PERCENT),
            buttonTransparencyMode = prefs.readPaletteMode(owner),
        )

        // The cache is filled here as well, so later calls for this owner skip preference reads
        // until savePalette replaces it.
        cachedPalette = palette
        cachedPaletteOwner = owner
        return palette
    }

    /**
     * Lookup order is the owner-scoped key, then the unscoped key only when owner is 0, else
     * nothing. For owner 3 with only "accent_color" stored the result is the default. A value
     * failing isValidHex also gives the default; a valid one is returned trimmed but not
     * normalized.
     */
    private fun SharedPreferences.readPaletteValue(owner: Int, key: String, defaultValue: String): String {
        val scopedKey = scopedKey(key, owner)
        val raw = when {
            contains(scopedKey) -> getString(scopedKey, null)
            owner == 0 -> getString(key, null)
            else -> null
        }.orEmpty().trim()

        return raw.takeIf { it.isValidHex() } ?: defaultValue
    }

    /**
     * Same lookup order as readPaletteValue for int values; the result is clamped, so a stored 140
     * reads as 100 and -5 reads as 0.
     */
    private fun SharedPreferences.readPaletteOpacity(owner: Int, key: String, defaultValue: Int): Int {
        val scopedKey = scopedKey(key, owner)
        val value = when {
            contains(scopedKey) -> getInt(scopedKey, defaultValue)
            owner == 0 -> getInt(key, defaultValue)
            else -> defaultValue
        }
        return value.coerceIn(0, 100)
    }

    /**
     * Reads the mode with the same owner rules, then trims and lowercases it, so " Forte " becomes
     * "forte"; unknown text falls back to "medio".
     */
    private fun SharedPreferences.readPaletteMode(owner: Int): String {
        val scopedKey = scopedKey(KEY_BUTTON_TRANSPARENCY_MODE, owner)
        val raw = when {
            contains(scopedKey) -> getString(scopedKey, DEFAULT_BUTTON_TRANSPARENCY_MODE)
            owner == 0 -> getString(KEY_BUTTON_TRANSPARENCY_MODE, DEFAULT_BUTTON_TRANSPARENCY_MODE)
            else -> DEFAULT_BUTTON_TRANSPARENCY_MODE
        }.orEmpty().trim().lowercase()

        return when (raw) {
            "fraco", "medio", "forte" -> raw
            else -> DEFAULT_BUTTON_TRANSPARENCY_MODE
        }
    }

    /**
     * Hex accessors read through getPalette, so each call repeats the owner check and, on a cache
     * miss, the preference reads.
     */
    fun getAccentHex(context: Context): String = getPalette(context).accentHex

    fun getBorderHex(context: Context): String = getPalette(context).borderHex

    fun getButtonHex(context: Context): String = getPalette(context).buttonHex

    fun getFocusHex(context: Context): String = getPalette(context).focusHex

    fun getTextOnAccentHex(context: Context): String = getPalette(context).textOnAccentHex

    /**
     * Int accessors parse the palette hex, each with its own default tried before
     * DEFAULT_ACCENT_HEX.
     */
    fun getAccentColor(context: Context): Int = parseColorSafe(getAccentHex(context), DEFAULT_ACCENT_HEX)

    fun getBorderColor(context: Context): Int = parseColorSafe(getBorderHex(context), DEFAULT_BORDER_HEX)

    /**
     * Returns the same value as getBorderColor.
     */
    fun getBorderColorPrimary(context: Context): Int = getBorderColor(context)

    // They fall back to safe defaults when values are missing/invalid.

    fun getButtonColor(context: Context): Int = parseColorSafe(getButtonHex(context), DEFAULT_BUTTON_HEX)

    fun getFocusColor(context: Context): Int = parseColorSafe(getFocusHex(context), DEFAULT_FOCUS_HEX)

    fun getTextOnAccentColor(context: Context): Int = parseColorSafe(getTextOnAccentHex(context), DEFAULT_TEXT_ON_ACCENT_HEX)

    /**
     * Converts dp to whole pixels by rounding; 3dp at density 2.625 is 7.875, which becomes 8px.
     */
    fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Must be called on the UI thread, since applyNow touches views directly. With refreshRemote
     * false only the cached or stored palette is applied.
     */
    fun applyToActivity(activity: Activity, refreshRemote: Boolean = true) {
        // BaseUrl.init runs first; its exceptions are ignored and styling goes on with local
        // values.
        try {
            BaseUrl.init(activity.applicationContext)
        } catch (_: Exception) {}
        // Immediate pass with the current palette, so the screen is themed before any network
        // response arrives.
        applyNow(activity, getPalette(activity))

        if (!refreshRemote) return

        // Each call starts a new thread; when fetchRemotePalette returns null nothing is saved or
        // applied again.
        thread(start = true, name = "accent-remote") {
            val palette = fetchRemotePalette() ?: return@thread
            // previous must be read before savePalette, which overwrites the cache; read
            // afterwards it would already be the new palette and the old colours would no longer
            // be matched.
            val previous = getPalette(activity)
            savePalette(activity, palette)
            // Views may only be changed on the UI thread; the cache already holds the new palette,
            // so getPalette calls made during this pass return it.
            activity.runOnUiThread {
                // The previously shown palette is passed so legacy matching also catches its
                // colours.
                applyNow(activity, palette, previous)
            }
        }
    }

    /**
     * Themes one subtree with the palette for the view's context; any exception thrown during the
     * walk is swallowed by runCatching.
     */
    fun applyToView(view: View?) {
        if (view == null) return
        runCatching { applyRecursive(view, getPalette(view.context)) }
    }

    /**
     * Uses the accent of the given context, which need not be the view's own.
     */
    fun tintAccentBackground(view: View?, context: Context) {
        if (view == null) return
        tintAccentBackground(view, getAccentColor(context))
    }

    /**
     * First tries to recolour GradientDrawables inside the existing background in place; only when
     * none is reached is the whole background wrapped and tinted. A view without a background is
     * left unchanged.
     */
    fun tintAccentBackground(view: View?, color: Int) {
        if (view == null) return
        val bg = view.background ?: return

        if (applyFill(bg, color)) {
            view.invalidate()
            return
        }

        try {
            // mutate keeps the tint from reaching other views that share the drawable's constant
            // state; the wrapped drawable has to be set back on the view for the tint to show.
            val wrapped = DrawableCompat.wrap(bg.mutate())
            DrawableCompat.setTint(wrapped, color)
            view.background = wrapped
        } catch (_: Exception) {}
    }

    /**
     * widthDp is converted to pixels here before applyStroke, which expects pixels. Only
     * GradientDrawables that applyStroke can reach get the stroke.
     */
    fun tintStroke(view: View?, color: Int, widthDp: Int = 3) {
        if (view == null) return
        val bg = view.background ?: return
        applyStroke(bg, color, dp(view.context, widthDp))
        view.invalidate()
    }

    /**
     * Defaults are 3dp for accent and focus strokes and 2dp for the border stroke.
     */
    fun tintAccentStroke(view: View?, context: Context, widthDp: Int = 3) {
        tintStroke(view, getAccentColor(context), widthDp)
    }

    fun tintFocusStroke(view: View?, context: Context, widthDp: Int = 3) {
        tintStroke(view, getFocusColor(context), widthDp)
    }

    fun tintBorderStroke(view: View?, context: Context, widthDp: Int = 2) {
        tintStroke(view, getBorderColor(context), widthDp)
    }

    /**
     * Rounded rectangle whose radius and stroke width are given in dp and converted with dp().
     */
    fun createBorderDrawable(
        context: Context,
        fillColor: Int,
        strokeColor: Int,
        radiusDp: Int,
        strokeWidthDp: Int,
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fillColor)
            setStroke(dp(context, strokeWidthDp), strokeColor)
        }
    }

    /**
     * Both drawables are built once and reused on every focus change. Default colours are read at
     * call time, so a later palette change needs another call. The new listener replaces any focus
     * listener already set on the view.
     */
    fun applyFocusBorder(
        view: View?,
        context: Context,
        fillColor: Int = Color.TRANSPARENT,
        normalStrokeColor: Int = getBorderColor(context),
        focusedStrokeColor: Int = getAccentColor(context),
        radiusDp: Int = 14,
        normalStrokeWidthDp: Int = 1,
        focusedStrokeWidthDp: Int = 3,
    ) {
        if (view == null) return

        val normal = createBorderDrawable(
            context = context,
            fillColor = fillColor,
            strokeColor = normalStrokeColor,
            radiusDp = radiusDp,
            strokeWidthDp = normalStrokeWidthDp,
        )

        val focused = createBorderDrawable(
            context = context,
            fillColor = fillColor,
            strokeColor = focusedStrokeColor,
            radiusDp = radiusDp,
            strokeWidthDp = focusedStrokeWidthDp,
        )

        // Sets the current state right away, since the listener fires only on later focus changes.
        view.background = if (view.hasFocus()) focused else normal
        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) focused else normal
        }
    }

    /**
     * Fill is the button colour, or fillColorOverride, at fillAlphaPercent; focus lightens it by
     * focusedFillLighten but keeps the same alpha. The stroke switches between the two widths
     * using the border colour or borderColorOverride.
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
        fillColorOverride: Int? = null,
    ): GradientDrawable {
        val baseFill = fillColorOverride ?: getButtonColor(context)
        // Percent to alpha: 50 / 100 * 255 = 127.5, which roundToInt turns into 128.
        val alpha = ((fillAlphaPercent.coerceIn(0, 100) / 100f) * 255f).roundToInt()
        val normalFill = withAlpha(baseFill, alpha)
        val focusedFill = withAlpha(lighten(baseFill, focusedFillLighten), alpha)
        val strokeColor = borderColorOverride ?: getBorderColor(context)

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(if (hasFocus) focusedFill else normalFill)
            setStroke(dp(context, if (hasFocus) focusedStrokeWidthDp else normalStrokeWidthDp), strokeColor)
        }
    }

    /**
     * Fill is transparent in both states; the unfocused state has a zero-width transparent stroke,
     * so only the focused state shows a border.
     */
    fun createFocusOnlyBorderDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 18,
        focusedStrokeWidthDp: Int = 3,
        strokeColor: Int = getBorderColor(context),
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(
                dp(context, if (hasFocus) focusedStrokeWidthDp else 0),
                if (hasFocus) strokeColor else Color.TRANSPARENT,
            )
        }
    }

    /**
     * Independent of the palette: fixed translucent white fill and stroke. Focus raises the fill
     * alpha from 34 to 48 and replaces the faint 1dp stroke with focusedStrokeColor at
     * focusedStrokeWidthDp.
     */
    fun createPlayerControlDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 18,
        focusedStrokeWidthDp: Int = 2,
        fillColor: Int = Color.argb(34, 255, 255, 255),
        focusedStrokeColor: Int = Color.WHITE,
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(if (hasFocus) Color.argb(48, 255, 255, 255) else fillColor)
            setStroke(
                dp(context, if (hasFocus) focusedStrokeWidthDp else 1),
                if (hasFocus) focusedStrokeColor else Color.argb(64, 255, 255, 255),
            )
        }
    }

    /**
     * Unlike applyFocusBorder, a new drawable is built on every focus change.
     */
    fun applyConfigButtonStyle(view: View?, context: Context) {
        if (view == null) return

        view.background = createPlayerControlDrawable(context, view.hasFocus())

        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = createPlayerControlDrawable(context, hasFocus)
        }
    }

    /**
     * Fill is the button colour at fillAlphaPercent (default 12%, alpha 31). Focus lightens the
     * base by 10%, adds 8 points (20%, alpha 51) and replaces the 1dp border stroke with a 3dp
     * accent stroke.
     */
    fun createPremium4CardDrawable(
        context: Context,
        hasFocus: Boolean,
        radiusDp: Int = 16,
        fillAlphaPercent: Int = 12,
    ): GradientDrawable {
        val base = getButtonColor(context)
        val fill = withOpacityPercent(base, fillAlphaPercent)
        val focusedFill = withOpacityPercent(lighten(base, 0.10f), fillAlphaPercent + 8)

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(if (hasFocus) focusedFill else fill)
            setStroke(
                dp(context, if (hasFocus) 3 else 1),
                if (hasFocus) getAccentColor(context) else getBorderColor(context),
            )
        }
    }

    fun applyPremium4CardStyle(view: View?, context: Context) {
        if (view == null) return

        view.background = createPremium4CardDrawable(context, view.hasFocus())

        view.setOnFocusChangeListener { v, hasFocus ->
            v.background = createPremium4CardDrawable(context, hasFocus)
        }
    }

    /**
     * Two-layer progress drawable: a rounded track and a ClipDrawable holding the accent bar. Both
     * are inset vertically by an amount chosen from the bar height; at density 2, height 0 gives
     * 2px, 8px gives 0, 12px gives 2px and 20px gives 4px.
     */
    fun createAccentProgressDrawable(
        context: Context,
        progressHeightPx: Int = 0,
        backgroundColor: Int = Color.argb(160, 18, 18, 18),
        accentColor: Int = getAccentColor(context),
    ): LayerDrawable {
        val inset = when {
            progressHeightPx <= 0 -> dp(context, 1)
            progressHeightPx <= dp(context, 4) -> 0
            progressHeightPx <= dp(context, 8) -> dp(context, 1)
            else -> dp(context, 2)
        }

        val background = InsetDrawable(
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(context, 999).toFloat()
                setColor(backgroundColor)
            },
            0,
            inset,
            0,
            inset,
        )

        // A ClipDrawable anchored at START shows a horizontal share of the bar set by its level,
        // which ProgressBar derives from its progress.
        val progress = ClipDrawable(
            InsetDrawable(
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = dp(context, 999).toFloat()
                    setColor(accentColor)
                },
                0,
                inset,
                0,
                inset,
            ),
            Gravity.START,
            ClipDrawable.HORIZONTAL,
        )

        // The standard ids let ProgressBar find the track layer and the progress layer.
        return LayerDrawable(arrayOf(background, progress)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    /**
     * Sets tint lists for progress, track and indeterminate drawable, then replaces
     * progressDrawable with one built for the bar's height. Each step has its own try, so a
     * failure in the first does not stop the second.
     */
    fun tintProgress(progressBar: ProgressBar?, context: Context) {
        if (progressBar == null) return

        val accent = getAccentColor(context)

        try {
            progressBar.progressTintList = ColorStateList.valueOf(accent)
            progressBar.progressBackgroundTintList = ColorStateList.valueOf(
                Color.argb(160, 18, 18, 18),
            )
            progressBar.indeterminateTintList = ColorStateList.valueOf(accent)
        } catch (_: Exception) {}

        try {
            // Uses the measured height when there is one; before layout it uses the layoutParams
            // height, where MATCH_PARENT and WRAP_CONTENT are negative and fall into the height-0
            // case of createAccentProgressDrawable.
            val currentHeight = progressBar.height.takeIf { it > 0 }
                ?: progressBar.layoutParams?.height
                ?: 0

            progressBar.progressDrawable = createAccentProgressDrawable(
                context = context,
                progressHeightPx = currentHeight,
                accentColor = accent,
            )
        } catch (_: Exception) {}
    }

    /**
     * Styles Buttons tagged "accentFill": fill at buttonOpacityPercent, pressed at
     * buttonPressedOpacityPercent, focus lightened 12% at the normal opacity, a border stroke, and
     * text in textOnAccent.
     */
    private fun applyThemedActionButton(button: Button, palette: Palette) {
        val context = button.context
        val buttonColor = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val fill = withOpacityPercent(buttonColor, palette.buttonOpacityPercent)
        val stroke = parseColorSafe(palette.borderHex, DEFAULT_BORDER_HEX)
        val pressedFill = withOpacityPercent(buttonColor, palette.buttonPressedOpacityPercent)
        val focusedFill = withOpacityPercent(lighten(buttonColor, 0.12f), palette.buttonOpacityPercent)

        // Radius is 16dp only for a laid-out button up to 42dp tall; a button not measured yet has
        // height 0 and gets 22dp.
        button.background = createStatefulShapeDrawable(
            shape = GradientDrawable.RECTANGLE,
            radiusDp = if (button.height > 0 && button.height <= dp(context, 42)) 16 else 22,
            normalFill = fill,
            focusedFill = focusedFill,
            pressedFill = pressedFill,
            strokeColor = stroke,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2,
            context = context,
        )
        button.setTextColor(parseColorSafe(palette.textOnAccentHex, DEFAULT_TEXT_ON_ACCENT_HEX))
    }

    /**
     * Uses the same colours as applyThemedActionButton, but tints the icon with textOnAccent and
     * picks the shape from the layout size.
     */
    private fun applyThemedIconButton(button: ImageButton, palette: Palette) {
        val context = button.context
        val buttonColor = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val fill = withOpacityPercent(buttonColor, palette.buttonOpacityPercent)
        val stroke = parseColorSafe(palette.borderHex, DEFAULT_BORDER_HEX)
        val pressedFill = withOpacityPercent(buttonColor, palette.buttonPressedOpacityPercent)
        val focusedFill = withOpacityPercent(lighten(buttonColor, 0.12f), palette.buttonOpacityPercent)

        // Square means both layout sizes are positive and differ by at most 8dp, so 48dp by 44dp
        // becomes an oval. MATCH_PARENT or WRAP_CONTENT are negative and never qualify, so those
        // buttons get a 16dp rectangle.
        val isSquare = button.layoutParams?.let { lp ->
            lp.width > 0 && lp.height > 0 && abs(lp.width - lp.height) <= dp(context, 8)
        } ?: false

        button.background = createStatefulShapeDrawable(
            shape = if (isSquare) GradientDrawable.OVAL else GradientDrawable.RECTANGLE,
            radiusDp = if (isSquare) 999 else 16,
            normalFill = fill,
            focusedFill = focusedFill,
            pressedFill = pressedFill,
            strokeColor = stroke,
            normalStrokeWidthDp = 1,
            focusedStrokeWidthDp = 2,
            context = context,
        )
        try {
            button.imageTintList = ColorStateList.valueOf(parseColorSafe(palette.textOnAccentHex, DEFAULT_TEXT_ON_ACCENT_HEX))
        } catch (_: Exception) {}
    }

    /**
     * Order of states matters: StateListDrawable uses the first entry that matches, so pressed
     * wins over focused, and the empty state set added last catches every other state. Pressed and
     * focused share the wider stroke, and OVAL shapes ignore radiusDp.
     */
    private fun createStatefulShapeDrawable(
        shape: Int,
        radiusDp: Int,
        normalFill: Int,
        focusedFill: Int,
        pressedFill: Int,
        strokeColor: Int,
        normalStrokeWidthDp: Int,
        focusedStrokeWidthDp: Int,
        context: Context,
    ): StateListDrawable {
        fun makeShape(fill: Int, strokeWidthDp: Int): GradientDrawable = GradientDrawable().apply {
            this.shape = shape
            if (shape != GradientDrawable.OVAL) cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fill)
            setStroke(dp(context, strokeWidthDp), strokeColor)
        }

        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), makeShape(fill = pressedFill, strokeWidthDp = focusedStrokeWidthDp))
            addState(intArrayOf(android.R.attr.state_focused), makeShape(fill = focusedFill, strokeWidthDp = focusedStrokeWidthDp))
            addState(intArrayOf(), makeShape(fill = normalFill, strokeWidthDp = normalStrokeWidthDp))
        }
    }


    /**
     * Focused or selected tabs use pressed opacity on a base lightened by 12% with a 2dp accent
     * stroke; otherwise they use pill opacity with a 1dp border stroke. The stroke parse falls
     * back to DEFAULT_ACCENT_HEX in both cases.
     */
    fun createPremium4TabDrawable(
        context: Context,
        focused: Boolean = false,
        selected: Boolean = false,
    ): GradientDrawable {
        val palette = getPalette(context)
        var base = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        var alpha = if (focused || selected) palette.buttonPressedOpacityPercent else palette.buttonPillOpacityPercent
        if (focused || selected) base = lighten(base, 0.12f)

        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, 20).toFloat()
            setColor(withOpacityPercent(base, alpha))
            setStroke(
                dp(context, if (focused || selected) 2 else 1),
                parseColorSafe(if (focused || selected) palette.accentHex else palette.borderHex, DEFAULT_ACCENT_HEX),
            )
        }
    }

    /**
     * Focus and selection look the same. Normal fill is pill opacity minus 18, clamped to 8..45
     * (default 50 gives 32, and 20 gives 8); selected fill uses pill opacity clamped to 20..70 on
     * a base lightened by 8%. The listener captures selected, so a change of selection needs
     * another call.
     */
    fun applyPremium4NavButton(button: Button?, context: Context, selected: Boolean = false) {
        if (button == null) return

        val palette = getPalette(context)
        val buttonBase = parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX)
        val normalFill = withOpacityPercent(buttonBase, (palette.buttonPillOpacityPercent - 18).coerceIn(8, 45))
        val selectedFill = withOpacityPercent(lighten(buttonBase, 0.08f), palette.buttonPillOpacityPercent.coerceIn(20, 70))
        val normalStroke = withOpacityPercent(parseColorSafe(palette.borderHex, DEFAULT_BORDER_HEX), 45)
        val focusedStroke = parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX)

        fun makeDrawable(hasFocus: Boolean): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(context, 20).toFloat()
                setColor(
                    when {
                        hasFocus -> selectedFill
                        selected -> selectedFill
                        else -> normalFill
                    },
                )
                setStroke(
                    dp(context, if (hasFocus || selected) 2 else 1),
                    when {
                        hasFocus -> focusedStroke
                        selected -> focusedStroke
                        else -> normalStroke
                    },
                )
            }
        }

        button.background = makeDrawable(button.hasFocus())
        button.setTextColor(getTextOnAccentColor(context))
        // Clearing backgroundTintList stops a tint from recolouring the drawable set above.
        try { button.backgroundTintList = null } catch (_: Exception) {}
        button.stateListAnimator = null
        button.isAllCaps = false
        // Only a subtle scale on focus; no pressed animator.
        button.alpha = if (button.hasFocus() || selected) 1f else 0.98f
        button.scaleX = if (button.hasFocus()) 1.02f else 1f
        button.scaleY = if (button.hasFocus()) 1.02f else 1f

        // Rebuilds the drawable and reapplies alpha and scale on each focus change; the new
        // listener replaces any earlier one.
        button.setOnFocusChangeListener { v, hasFocus ->
            (v as? Button)?.background = makeDrawable(hasFocus)
            v.alpha = if (hasFocus || selected) 1f else 0.98f
            v.scaleX = if (hasFocus) 1.02f else 1f
            v.scaleY = if (hasFocus) 1.02f else 1f
        }
    }

    /** Campo de busca neutro; o foco usa a cor do app. */
    fun applyNeutralSearchField(editText: EditText?, context: Context) {
        if (editText == null) return

        // Fill and unfocused stroke are fixed values independent of the palette; only the 2dp
        // focused stroke uses the accent.
        val radius = dp(context, 14).toFloat()
        val fill = "#14181F".toColorInt()
        val normalStroke = withOpacityPercent(Color.WHITE, 20)
        val focusStroke = getAccentColor(context)

        fun makeDrawable(stroke: Int, strokeWidth: Int): GradientDrawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = radius
                setColor(fill)
                setStroke(dp(context, strokeWidth), stroke)
            }
        }

        val normal = makeDrawable(normalStroke, 1)
        val focused = makeDrawable(focusStroke, 2)

        // The current focus picks the first drawable; alpha is changed only by the listener.
        editText.background = if (editText.hasFocus()) focused else normal
        try { editText.backgroundTintList = null } catch (_: Exception) {}
        editText.setTextColor(Color.WHITE)
        editText.setHintTextColor(withOpacityPercent(Color.WHITE, 55))
        editText.setOnFocusChangeListener { v, hasFocus ->
            v.background = if (hasFocus) focused else normal
            v.alpha = if (hasFocus) 1f else 0.97f
        }
    }

    /**
     * Accent fill at solidAlphaPercent (default 8%, alpha 20) with an accent stroke of 1dp, or 2dp
     * when focused is true. No focus listener is set, so callers pass the state.
     */
    fun applyAccentOutlineChip(
        view: View?,
        context: Context,
        focused: Boolean = false,
        solidAlphaPercent: Int = 8,
    ) {
        if (view == null) return
        val accent = getAccentColor(context)
        view.background = createBorderDrawable(
            context = context,
            fillColor = withOpacityPercent(accent, solidAlphaPercent),
            strokeColor = accent,
            radiusDp = 16,
            strokeWidthDp = if (focused) 2 else 1,
        )
    }

    /**
     * Keeps the RGB channels and replaces alpha, clamped to 0..255.
     */
    private fun withAlpha(color: Int, alpha: Int): Int {
        val safeAlpha = alpha.coerceIn(0, 255)
        return Color.argb(safeAlpha, Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * Clamps the percent to 0..100 and scales it to 0..255 with rounding; 70 gives 178.5, which
     * rounds to 179.
     */
    private fun withOpacityPercent(color: Int, opacityPercent: Int): Int {
        val alpha = ((opacityPercent.coerceIn(0, 100) / 100f) * 255f).roundToInt()
        return withAlpha(color, alpha)
    }

    /**
     * Moves each RGB channel toward 255 by amount, clamped to 0..1, and keeps alpha. For example
     * red 100 with 0.12 adds (255 - 100) * 0.12 = 18.6, rounded to 19, giving 119.
     */
    private fun lighten(color: Int, amount: Float): Int {
        val k = if (amount < 0f) 0f else if (amount > 1f) 1f else amount
        val r = Color.red(color) + ((255 - Color.red(color)) * k).roundToInt()
        val g = Color.green(color) + ((255 - Color.green(color)) * k).roundToInt()
        val b = Color.blue(color) + ((255 - Color.blue(color)) * k).roundToInt()
        return Color.argb(
            Color.alpha(color),
            r.coerceIn(0, 255),
            g.coerceIn(0, 255),
            b.coerceIn(0, 255),
        )
    }
    /**
     * Starts a whole-window walk at the root of the decor view; with no window or decor view
     * nothing happens.
     */
    internal fun applyNow(
        activity: Activity,
        palette: Palette,
        previousPalette: Palette? = null,
    ) {
        val root = activity.window?.decorView?.rootView ?: return
        applyRecursive(root, palette, previousPalette)
    }

    /**
     * Styles each RecyclerView row when it is attached, so new and recycled rows follow the
     * palette. It reads getPalette at attach time, so rows pick up a saved remote palette without
     * a new walk, but no previous palette is passed.
     */
    private class AccentAttachListener : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            val palette = AppAccentManager.getPalette(view.context)
            AppAccentManager.applyRecursive(view, palette)
        }

        override fun onChildViewDetachedFromWindow(view: View) = Unit
    }

    /**
     * Only the first matching tag branch runs. Tags are matched as substrings ignoring case, so
     * "accentFillMain" counts as accentFill. After the tag step every view also gets legacy
     * recolouring and type-specific tints, and then the walk descends into children.
     */
    internal fun applyRecursive(
        view: View,
        palette: Palette,
        previousPalette: Palette? = null,
    ) {
        val tag = view.tag?.toString()?.trim().orEmpty()

        when {
            tag.contains("accentFill", ignoreCase = true) -> {
                when (view) {
                    is ImageButton -> applyThemedIconButton(view, palette)
                    is Button -> applyThemedActionButton(view, palette)
                    else -> tintAccentBackground(
                        view,
                        withOpacityPercent(
                            parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX),
                            palette.buttonOpacityPercent,
                        ),
                    )
                }
            }

            // accentFocus: normal fill is the button colour at 10%, focus and pressed use the
            // accent at 28% and 42%, and the stroke uses the border colour.
            tag.contains("accentFocus", ignoreCase = true) -> {
                val context = activityContext(view)
                val base = parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX)
                val stroke = parseColorSafe(palette.borderHex, DEFAULT_BORDER_HEX)
                val normalFill = withOpacityPercent(parseColorSafe(palette.buttonHex, DEFAULT_BUTTON_HEX), 10)

                val fill = withOpacityPercent(base, 28)
                val pressed = withOpacityPercent(base, 42)

                val isImageButton = view is ImageButton
                // Equal sizes (even both WRAP_CONTENT) count as round; unequal ones only when
                // both are positive and within 8dp.
                val isRound = isImageButton && view.layoutParams?.let { lp ->
                    lp.width == lp.height || (lp.width > 0 && lp.height > 0 && abs(lp.width - lp.height) <= dp(context, 8))
                } == true

                view.background = createStatefulShapeDrawable(
                    shape = if (isRound) GradientDrawable.OVAL else GradientDrawable.RECTANGLE,
                    radiusDp = if (isImageButton) 999 else 16,
                    normalFill = normalFill,
                    focusedFill = fill,
                    pressedFill = pressed,
                    strokeColor = stroke,
                    normalStrokeWidthDp = 1,
                    focusedStrokeWidthDp = 2,
                    context = context,
                )
            }

            tag.contains("accentStroke", ignoreCase = true) -> {
                // Width comes from the text after "accentStroke": "accentStroke4" gives 4, and a
                // bare "accentStroke" leaves "" and so 2. substringAfter is case-sensitive, so
                // "AccentStroke4" misses the delimiter and uses "2". The stroke colour is the
                // border colour, not the accent.
                val width = tag.substringAfter("accentStroke", "2").toIntOrNull() ?: 2
                applyStroke(
                    view.background,
                    parseColorSafe(palette.borderHex, DEFAULT_BORDER_HEX),
                    dp(view.context, width),
                )
                view.invalidate()
            }

            // A branch with a type test falls through when the type does not match, so a later
            // branch can still act on the same tag.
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

        // Runs for every view, tagged or not, so untagged views still holding a legacy or previous
        // accent are moved to the new one.
        applyLegacyAccentCompatibility(view, palette, previousPalette)

        // EditText tint always uses the border colour, and every ProgressBar is tinted whatever
        // its tag.
        when (view) {
            is EditText -> {
                try {
                    view.backgroundTintList = ColorStateList.valueOf(parseColorSafe(palette.borderHex, DEFAULT_BORDER_HEX))
                } catch (_: Exception) {}
            }
            is ProgressBar -> tintProgress(view, activityContext(view))
        }

        if (view is RecyclerView) {
            // add runs under the set's lock and returns true only the first time, so repeated
            // walks of the same RecyclerView add a single listener.
            val shouldAttach = synchronized(hookedRecyclerViews) {
                hookedRecyclerViews.add(view)
            }
            if (shouldAttach) {
                view.addOnChildAttachStateChangeListener(AccentAttachListener())
            }
        }

        // Children present now are styled here; RecyclerView rows attached later are handled by
        // AccentAttachListener.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                applyRecursive(view.getChildAt(i), palette, previousPalette)
            }
        }
    }


    /**
     * Pega elementos que ainda estão em vermelho forte (ou nas cores da paleta
     * anterior) e os alinha com a cor global do aplicativo.
     */
    private fun applyLegacyAccentCompatibility(
        view: View,
        palette: Palette,
        previousPalette: Palette? = null,
    ) {
        // Each check below sits in its own runCatching, so a failing view property does not skip
        // the others.
        val accent = parseColorSafe(palette.accentHex, DEFAULT_ACCENT_HEX)

        runCatching {
            if (view is TextView && isManagedAccentColor(view.currentTextColor, previousPalette)) {
                view.setTextColor(accent)
            }
        }

        runCatching {
            if (view is ImageView) {
                val current = view.imageTintList?.defaultColor
                if (current != null && isManagedAccentColor(current, previousPalette)) {
                    view.imageTintList = ColorStateList.valueOf(accent)
                }
            }
        }

        runCatching {
            if (view is CompoundButton) {
                val current = view.buttonTintList?.defaultColor
                if (current != null && isManagedAccentColor(current, previousPalette)) {
                    view.buttonTintList = ColorStateList.valueOf(accent)
                }
            }
        }

        runCatching {
            val current = view.backgroundTintList?.defaultColor
            if (current != null && isManagedAccentColor(current, previousPalette)) {
                view.backgroundTintList = ColorStateList.valueOf(accent)
            }
        }

        runCatching {
            val bg = view.background
            // color is null when the shape has no solid colour, and then the fill is left as it
            // is. mutate runs before each change so drawables shared with other views keep their
            // colours.
            if (bg is GradientDrawable) {
                val current = bg.color?.defaultColor
                if (current != null && isManagedAccentColor(current, previousPalette)) {
                    bg.mutate()
                    bg.setColor(accent)
                }
                // A focused, focusable view outside list containers gets a 2dp stroke in the focus
                // colour at the moment of this pass; later focus changes do not update it.
                if (view.isFocused && view.isFocusable && view !is AbsListView) {
                    bg.mutate()
                    bg.setStroke(dp(view.context, 2), parseColorSafe(palette.focusHex, DEFAULT_FOCUS_HEX))
                }
            } else if (bg is ColorDrawable) {
                if (isManagedAccentColor(bg.color, previousPalette)) {
                    bg.color = accent
                }
            }
        }
    }

    /**
     * A colour counts as managed if it passes the legacy test or its RGB equals one of the
     * previous palette's four colours. Alpha is masked off, so a 55% fill of the old button colour
     * still matches. Without a previous palette only the legacy test applies.
     */
    private fun isManagedAccentColor(color: Int, previousPalette: Palette?): Boolean {
        if (isLegacyAccentColor(color)) return true
        val colorRgb = color and 0x00FFFFFF
        return previousPalette?.let { old ->
            listOf(
                parseColorSafe(old.accentHex, DEFAULT_ACCENT_HEX),
                parseColorSafe(old.borderHex, DEFAULT_BORDER_HEX),
                parseColorSafe(old.buttonHex, DEFAULT_BUTTON_HEX),
                parseColorSafe(old.focusHex, DEFAULT_FOCUS_HEX),
            ).any { oldColor -> (oldColor and 0x00FFFFFF) == colorRgb }
        } == true
    }

    /**
     * Checks RGB only: red at least 0x87, at least 0x37 above green and 0x23 above blue, green at
     * most 0x82 and blue at most 0x91. For example (200, 50, 60) passes: 200 ≥ 135, 200 ≥ 105, 200
     * ≥ 95, 50 ≤ 130 and 60 ≤ 145.
     */
    private fun isLegacyAccentColor(color: Int): Boolean {
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return r >= 0x87 && r >= g + 0x37 && r >= b + 0x23 && g <= 0x82 && b <= 0x91
    }

    private fun activityContext(view: View): Context = view.context

    /**
     * Blocking call, which applyToActivity runs on the accent-remote thread. The URL comes from
     * VxEndpointRuntime.appRoute with the resolved mac, empty when unavailable; a blank URL, a
     * non-success status, a failed parse or any exception returns null.
     */
    internal fun fetchRemotePalette(): Palette? {
        return try {
            val context = runCatching { TheFullTvApp.getInstance().applicationContext }.getOrNull()
            val mac = context?.let { runCatching { PanelPaymentClient.resolveMac(it) }.getOrDefault("") }
            val url = VxEndpointRuntime.appRoute("app_theme", mapOf("mac" to mac.orEmpty()))
                .orEmpty()
            if (url.isBlank()) return null

            val request = Request.Builder()
                .url(url)
                .get()
                .header("User-Agent", "THEFULLTV/Accent")
                .build()

            // use closes the response on every path, including the early return.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string().orEmpty()
                parsePalette(body)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Accepts a JSON object or a bare colour string. accent is the first valid value among
     * accent_color, app_color and color; border, button and focus fall back to that accent and
     * then to their defaults. Missing keys give "" from optString, which is skipped as invalid.
     */
    private fun parsePalette(body: String): Palette? {
        val raw = body.trim()
        if (raw.isBlank()) return null

        return try {
            val json = JSONObject(raw)
            val accent = json.firstValid(
                json.optString("accent_color"),
                json.optString("app_color"),
                json.optString("color"),
                DEFAULT_ACCENT_HEX,
            )

            Palette(
                accentHex = accent,
                borderHex = json.firstValid(json.optString("border_color"), accent, DEFAULT_BORDER_HEX),
                buttonHex = json.firstValid(json.optString("button_color"), accent, DEFAULT_BUTTON_HEX),
                focusHex = json.firstValid(json.optString("focus_color"), accent, DEFAULT_FOCUS_HEX),
                textOnAccentHex = json.firstValid(json.optString("text_on_accent"), DEFAULT_TEXT_ON_ACCENT_HEX),
                buttonOpacityPercent = normalizePercent(json.firstInt("button_opacity", DEFAULT_BUTTON_OPACITY_PERCENT), DEFAULT_BUTTON_OPACITY_PERCENT),
                buttonPressedOpacityPercent = normalizePercent(json.firstInt("button_pressed_opacity", DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT), DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT),
                buttonPillOpacityPercent = normalizePercent(json.firstInt("button_pill_opacity", DEFAULT_BUTTON_PILL_OPACITY_PERCENT), DEFAULT_BUTTON_PILL_OPACITY_PERCENT),
                buttonTransparencyMode = normalizeMode(json.optString("button_transparency_mode")),
            )
        } catch (_: Exception) {
            // A body that is not a JSON object may be a single colour: "ff8800" fills all four
            // colour fields, unnormalized, with default text colour and opacities. Anything else
            // yields null.
            if (raw.isValidHex()) {
                Palette(raw, raw, raw, raw, DEFAULT_TEXT_ON_ACCENT_HEX, DEFAULT_BUTTON_OPACITY_PERCENT, DEFAULT_BUTTON_PRESSED_OPACITY_PERCENT, DEFAULT_BUTTON_PILL_OPACITY_PERCENT, DEFAULT_BUTTON_TRANSPARENCY_MODE)
            } else {
                null
            }
        }
    }

    /**
     * The cache is updated before the write, so getPalette returns the new palette at once. Owner
     * 0 also writes unscoped keys, matching the readers, which fall back to unscoped keys only for
     * owner 0.
     */
    internal fun savePalette(context: Context, palette: Palette) {
        val owner = currentOwner(context)
        cachedPalette = palette
        cachedPaletteOwner = owner
        // The first apply is Kotlin's scope function on the editor and adds the unscoped entries;
        // the final apply() is SharedPreferences.Editor.apply, which writes asynchronously.
        context.applicationContext.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(scopedKey(KEY_ACCENT, owner), palette.accentHex)
            .putString(scopedKey(KEY_BORDER, owner), palette.borderHex)
            .putString(scopedKey(KEY_BUTTON, owner), palette.buttonHex)
            .putString(scopedKey(KEY_FOCUS, owner), palette.focusHex)
            .putString(scopedKey(KEY_TEXT_ON_ACCENT, owner), palette.textOnAccentHex)
            .putInt(scopedKey(KEY_BUTTON_OPACITY, owner), palette.buttonOpacityPercent)
            .putInt(scopedKey(KEY_BUTTON_PRESSED_OPACITY, owner), palette.buttonPressedOpacityPercent)
            .putInt(scopedKey(KEY_BUTTON_PILL_OPACITY, owner), palette.buttonPillOpacityPercent)
            .putString(scopedKey(KEY_BUTTON_TRANSPARENCY_MODE, owner), palette.buttonTransparencyMode)
            .apply {
                if (owner == 0) {
                    putString(KEY_ACCENT, palette.accentHex)
                    putString(KEY_BORDER, palette.borderHex)
                    putString(KEY_BUTTON, palette.buttonHex)
                    putString(KEY_FOCUS, palette.focusHex)
                    putString(KEY_TEXT_ON_ACCENT, palette.textOnAccentHex)
                    putInt(KEY_BUTTON_OPACITY, palette.buttonOpacityPercent)
                    putInt(KEY_BUTTON_PRESSED_OPACITY, palette.buttonPressedOpacityPercent)
                    putInt(KEY_BUTTON_PILL_OPACITY, palette.buttonPillOpacityPercent)
                    putString(KEY_BUTTON_TRANSPARENCY_MODE, palette.buttonTransparencyMode)
                }
            }
            .apply()
    }

    /**
     * Absent or JSON-null keys give the default; getInt handles numeric values, and text that
     * getInt rejects goes through toIntOrNull, so "abc" gives the default.
     */
    private fun JSONObject.firstInt(key: String, defaultValue: Int): Int {
        if (!has(key) || isNull(key)) return defaultValue
        return try {
            getInt(key)
        } catch (_: Exception) {
            optString(key).toIntOrNull() ?: defaultValue
        }
    }

    /**
     * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
     */
    private fun normalizePercent(value: Int, defaultValue: Int): Int =
        value.coerceIn(0, 100).takeIf { it in 0..100 } ?: defaultValue

    /**
     * Accepts the same set as readPaletteMode; null or blank input gives "medio".
     */
    private fun normalizeMode(value: String?): String {
        val mode = value?.trim()?.lowercase().orEmpty()
        return when (mode) {
            "fraco", "medio", "forte" -> mode
            else -> DEFAULT_BUTTON_TRANSPARENCY_MODE
        }
    }

    /**
     * Returns the normalized form of the first candidate that normalizes, so ("", "0xabc") gives
     * "#AABBCC". Callers end the list with a default constant, so some candidate always qualifies.
     */
    private fun JSONObject.firstValid(vararg values: String?): String {
        for (value in values) {
            if (value.isValidHex()) return value!!.normalizeColorString()!!
        }
        return DEFAULT_ACCENT_HEX
    }

    /**
     * A string is valid when normalizeColorString returns non-null; null input is invalid.
     */
    private fun String?.isValidHex(): Boolean = this?.normalizeColorString() != null

    /**
     * Strips a "#" or "0x" prefix and accepts 3, 4, 6 or 8 characters, doubling each character of
     * the short forms: "#abc" becomes "#AABBCC" and "f0a8" becomes "#FF00AA88". Only the length is
     * checked here; characters that are not hex digits fail later in toColorInt.
     */
    private fun String.normalizeColorString(): String? {
        val value = trim()
        if (value.isBlank()) return null
        val clean = when {
            value.startsWith("#") -> value.substring(1)
            value.startsWith("0x", ignoreCase = true) -> value.substring(2)
            else -> value
        }

        val fullHex = when (clean.length) {
            3, 4 -> clean.map { "$it$it" }.joinToString("")
            6, 8 -> clean
            else -> return null
        }

        return "#" + fullHex.uppercase()
    }

    /**
     * Tries value, then fallback, then DEFAULT_ACCENT_HEX. If parsing the chosen string throws, as
     * with "zzzzzz", the default accent is returned rather than fallback.
     */
    private fun parseColorSafe(value: String, fallback: String): Int {
        val safe = value.normalizeColorString() ?: fallback.normalizeColorString() ?: DEFAULT_ACCENT_HEX
        return try {
            safe.toColorInt()
        } catch (_: Exception) {
            DEFAULT_ACCENT_HEX.toColorInt()
        }
    }

    private fun applyFill(drawable: Drawable?): Boolean = applyFill(drawable, 0)

    /**
     * Walks wrapper drawables and sets the solid colour on every GradientDrawable it reaches,
     * mutating each one first; returns true if at least one changed. Other drawable types report
     * false so callers can fall back to tinting.
     */
    private fun applyFill(drawable: Drawable?, color: Int): Boolean {
        if (drawable == null) return false

        return when (drawable) {
            is GradientDrawable -> {
                drawable.mutate()
                drawable.setColor(color)
                true
            }
            is InsetDrawable -> applyFill(drawable.drawable, color)
            is LayerDrawable -> {
                var changed = false
                for (i in 0 until drawable.numberOfLayers) {
                    if (applyFill(drawable.getDrawable(i), color)) changed = true
                }
                changed
            }
            is RippleDrawable -> {
                var changed = false
                for (i in 0 until drawable.numberOfLayers) {
                    if (applyFill(drawable.getDrawable(i), color)) changed = true
                }
                changed
            }
            else -> false
        }
    }

    /**
     * setStroke receives widthDp exactly as given, with no dp conversion here; callers pass it
     * already converted to pixels.
     */
    private fun applyStroke(drawable: Drawable?, color: Int, widthDp: Int): Boolean {
        // Traverses the same way as applyFill and returns true when any GradientDrawable got the
        // stroke; a null drawable, as from a view without a background, returns false.
        if (drawable == null) return false

        return when (drawable) {
            is GradientDrawable -> {
                drawable.mutate()
                drawable.setStroke(widthDp, color)
                true
            }
            is InsetDrawable -> applyStroke(drawable.drawable, color, widthDp)
            is LayerDrawable -> {
                var changed = false
                for (i in 0 until drawable.numberOfLayers) {
                    if (applyStroke(drawable.getDrawable(i), color, widthDp)) changed = true
                }
                changed
            }
            is RippleDrawable -> {
                var changed = false
                for (i in 0 until drawable.numberOfLayers) {
                    if (applyStroke(drawable.getDrawable(i), color, widthDp)) changed = true
                }
                changed
            }
            else -> false
        }
    }

    /**
     * Built on the first fetch and then shared by every later fetch.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    /**
     * Paints the status and navigation bars, the content view and each listed root black; ids that
     * are not found are skipped.
     */
    @JvmStatic
    fun applyBlackBackground(activity: Activity, vararg rootIds: Int) {
        val black = Color.BLACK

        activity.window?.statusBarColor = black
        activity.window?.navigationBarColor = black
        activity.findViewById<View?>(android.R.id.content)?.setBackgroundColor(black)

        for (id in rootIds) {
            try {
                activity.findViewById<View?>(id)?.setBackgroundColor(black)
            } catch (_: Exception) {}
        }
    }

    /**
     * Runs applyToActivity first, which also starts a remote refresh. The colours read afterwards
     * come from the palette cached at this moment, and the later remote result reaches these views
     * only through applyRecursive. Buttons keep their background and only lose tint and all-caps;
     * ImageButtons get a round accent fill with a 2dp border; other views have their fill and
     * stroke recoloured.
     */
    @JvmStatic
    fun applyLoginOrSplashTheme(
        activity: Activity,
        backgroundView: View? = null,
        progressBar: ProgressBar? = null,
        vararg accentButtons: View,
    ) {
        applyToActivity(activity)

        val context = activity
        val accent = getAccentColor(context)
        val border = getBorderColor(context)
        val textOnAccent = getTextOnAccentColor(context)

        backgroundView?.setBackgroundColor(Color.BLACK)

        progressBar?.let { tintProgress(it, context) }

        for (button in accentButtons) {
            when (button) {
                is Button -> {
                    try { button.backgroundTintList = null } catch (_: Exception) {}
                    button.isAllCaps = false
                }
                is ImageButton -> {
                    button.background = createBorderDrawable(context, accent, border, 999, 2)
                    try { button.imageTintList = ColorStateList.valueOf(textOnAccent) } catch (_: Exception) {}
                }
                else -> {
                    tintAccentBackground(button, accent)
                    tintStroke(button, border, 2)
                }
            }
        }
    }

    /**
     * Accent-filled 16dp rectangle with a 2dp border and textOnAccent text; the colours are read
     * once, so a later palette needs another call.
     */
    @JvmStatic
    fun styleHomePrimaryButton(button: Button?, context: Context) {
        if (button == null) return

        button.background = createBorderDrawable(
            context = context,
            fillColor = getAccentColor(context),
            strokeColor = getBorderColor(context),
            radiusDp = 16,
            strokeWidthDp = 2,
        )
        button.setTextColor(getTextOnAccentColor(context))
    }

    /**
     * Same as styleHomePrimaryButton but with a configurable radius.
     */
    @JvmStatic
    fun styleFilledButton(button: Button?, context: Context, radiusDp: Int = 16) {
        if (button == null) return

        button.background = createBorderDrawable(
            context = context,
            fillColor = getAccentColor(context),
            strokeColor = getBorderColor(context),
            radiusDp = radiusDp,
            strokeWidthDp = 2,
        )
        button.setTextColor(getTextOnAccentColor(context))
    }

    /**
     * Translucent white background with a faint 1dp stroke, independent of the palette; image
     * views also get a white icon tint.
     */
    @JvmStatic
    fun styleTopIconButton(view: View?, context: Context, radiusDp: Int = 999) {
        if (view == null) return

        view.background = createBorderDrawable(
            context = context,
            fillColor = "#22FFFFFF".toColorInt(),
            strokeColor = Color.argb(64, 255, 255, 255),
            radiusDp = radiusDp,
            strokeWidthDp = 1,
        )

        when (view) {
            is ImageView -> try { view.imageTintList = ColorStateList.valueOf(Color.WHITE) } catch (_: Exception) {}
            is ImageButton -> try { view.imageTintList = ColorStateList.valueOf(Color.WHITE) } catch (_: Exception) {}
        }
    }

    /**
     * Views that are not found arrive as null and are skipped by styleTopIconButton.
     */
    @JvmStatic
    fun styleTopActionButtons(activity: Activity, vararg ids: Int) {
        for (id in ids) {
            styleTopIconButton(activity.findViewById(id), activity)
        }
    }

    /**
     * Translucent fill with a faint white stroke, independent of the palette.
     */
    @JvmStatic
    fun stylePlayerOverlay(view: View?, context: Context, radiusDp: Int = 18, strokeWidthDp: Int = 2) {
        if (view == null) return

        view.background = createBorderDrawable(
            context = context,
            fillColor = "#22000000".toColorInt(),
            strokeColor = Color.argb(32, 255, 255, 255),
            radiusDp = radiusDp,
            strokeWidthDp = strokeWidthDp,
        )
    }

    /**
     * Draws the border without a stroke: the outer layer is filled with strokeColor, and the fill
     * layer on top is inset by the stroke width on left, top and right only, so the border shows
     * on three sides and not at the bottom. Only the top corners are rounded.
     */
    private fun createBottomMenuBackground(
        context: Context,
        fillColor: Int,
        strokeColor: Int,
        radiusDp: Int,
        strokeWidthDp: Int,
    ): Drawable {
        val topRadius = dp(context, radiusDp).toFloat()
        val strokePx = dp(context, strokeWidthDp)

        return LayerDrawable(
            arrayOf(
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadii = floatArrayOf(
                        topRadius, topRadius,
                        topRadius, topRadius,
                        0f, 0f,
                        0f, 0f,
                    )
                    setColor(strokeColor)
                },
                InsetDrawable(
                    GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadii = floatArrayOf(
                            topRadius, topRadius,
                            topRadius, topRadius,
                            0f, 0f,
                            0f, 0f,
                        )
                        setColor(fillColor)
                    },
                    strokePx,
                    strokePx,
                    strokePx,
                    0,
                ),
            ),
        )
    }

    /**
     * Tries the menu id first, then the root id.
     */
    private fun Activity.findBottomMenu(): View? =
        findViewById<View>(R.id.mobile_bottomMenu) ?: findViewById<View>(R.id.mobile_bottomMenuRoot)

    /**
     * Returns early when no bottom menu exists. The selected item comes from MobileBottomNav for
     * this activity; selected entries get the accent and bold 11sp labels, and the others get
     * white 10sp labels.
     */
    @JvmStatic
    fun styleBottomMenu(activity: Activity, selectedMenuId: Int? = null) {
        val menu = activity.findBottomMenu() ?: return
        val context = activity
        val accent = getAccentColor(context)

        // cornerRadii takes x and y pairs for top-left, top-right, bottom-right and bottom-left,
        // so only the top corners are rounded, at 20dp.
        menu.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = floatArrayOf(
                dp(context, 20).toFloat(), dp(context, 20).toFloat(),
                dp(context, 20).toFloat(), dp(context, 20).toFloat(),
                0f, 0f,
                0f, 0f,
            )
            setColor("#D5121212".toColorInt())
        }

        // Maps icon id to label id; an icon missing from the layout skips its entry, while a
        // missing label is tolerated.
        val pairs = mapOf(
            R.id.mobile_menuHome to R.id.mobile_labelHome,
            R.id.mobile_menuFavorites to R.id.mobile_labelFavorites,
            R.id.mobile_menuSearch to R.id.mobile_labelSearch,
            R.id.mobile_menuProfile to R.id.mobile_labelProfile,
        )

        val selectedId = MobileBottomNav.selectedIconId(MobileBottomNav.selectedFor(activity))

        for ((iconId, labelId) in pairs) {
            val icon = activity.findViewById<ImageView>(iconId) ?: continue
            val label = activity.findViewById<TextView?>(labelId)

            // An entry that is not allowed hides its container, icon and label and is not tinted.
            val allowed = styleBottomMenuAccessAllowed(iconId)

            val iconContainer = icon.parent as? View
            iconContainer?.visibility = if (allowed) View.VISIBLE else View.GONE
            icon.visibility = if (allowed) View.VISIBLE else View.GONE
            label?.visibility = if (allowed) View.VISIBLE else View.GONE

            if (!allowed) continue

            // A null selectedId leaves every entry unselected and white.
            val selected = selectedId != null && iconId == selectedId
            val tint = if (selected) accent else Color.WHITE

            // Manter o menu visualmente limpo/fixo: sem bolha/círculo ativo atrás do ícone.
            (icon.parent as? View)?.background = null

            // Layout params are reassigned only when the size differs, so a new layout is
            // requested only when needed.
            icon.layoutParams?.let { lp ->
                val desired = dp(context, 26)
                if (lp.width != desired || lp.height != desired) {
                    lp.width = desired
                    lp.height = desired
                    icon.layoutParams = lp
                }
            }
            icon.setPadding(dp(context, 2), dp(context, 2), dp(context, 2), dp(context, 2))

            // Tint com cor explícita
            try { icon.imageTintList = ColorStateList.valueOf(tint) } catch (_: Exception) {}

            label?.setTextColor(tint)
            label?.textSize = if (selected) 11f else 10f
            label?.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }

        // Exceptions from side menu setup are swallowed, so the bottom menu styling above is kept.
        runCatching { SideMenuHelper.setup(activity) }
    }

    private fun styleBottomMenuAccessAllowed(@Suppress("UNUSED_PARAMETER") id: Int): Boolean {
        // Todos os menus ficam liberados.
        return true
    }
}
