/*
 * Builds the top header and side menu shared by screens in the Premium4 theme, and does nothing
 * beyond hiding the header when that theme is off. bind is the only entry point and must run after
 * the activity's layout is set, because every view is looked up by id on the activity and each
 * missing view is skipped. It wires the logo and action icons, fills the expiry label from saved
 * credentials or cached preferences, styles each menu button with an icon, and routes every menu
 * click through open by Section.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import java.text.SimpleDateFormat
import java.util.Locale

object Premium4HeaderBinder {
    /**
     * Preferences file and key read as the fallback expiry text when the saved credentials carry
     * no expiry.
     */
    private const val PREF_HOME = "home_cache"
    private const val KEY_USER_VENCIMENTO_TEXT = "user_vencimento_text"

    /**
     * One value per menu destination; open's when covers every value, so a new value needs its own
     * branch there.
     */
    enum class Section {
        EXPLORE,
        CHANNELS,
        MOVIES,
        SERIES,
        KIDS,
        ANIME,
        NOVELAS,
        GAMES,
        SPORTS,
        RENEW
    }

    fun bind(activity: Activity, selected: Section) {

        // Layouts without the header container skip all binding, so calling bind from any activity
        // is harmless.
        val header =
            activity.findViewById<View>(
                R.id.premium4HeaderContainer
            ) ?: return

        val premium4 =
            ThemeModeResolver.isPremium4(activity)

        // Returning here leaves every header and menu listener unbound while the theme is not
        // Premium4.
        if (!premium4) {
            header.visibility = View.GONE
            return
        }

        header.visibility = View.VISIBLE

        val logo =
            activity.findViewById<ImageView>(
                R.id.premium4HeaderLogo
            )

        logo?.let {
            // A logo load failure is swallowed so the click listener below is still attached.
            try {
                ApiBranding.loadApiLogo(it)
            } catch (_: Exception) {
            }

            it.setOnClickListener {
                open(activity, Section.EXPLORE)
            }
        }

        activity.findViewById<TextView>(
            R.id.premium4HeaderExpiry
        )?.text = resolveExpiryText(activity)

        // The update icon rebuilds the current activity through safeRefresh rather than reloading
        // data in place.
        bindActionButton(activity.findViewById(R.id.btnPremium4Update)) {
            safeRefresh(activity)
        }

        bindActionButton(activity.findViewById(R.id.btnPremium4RenewTop)) {
            RenewFeatureGate.openTv(activity)
        }

        bindActionButton(activity.findViewById(R.id.btnPremium4Search)) {
            activity.startActivity(
                Intent(activity, GoogleTvSearchActivity::class.java)
            )
        }

        // O botão de configurações do topo fica oculto e inativo.
        activity.findViewById<ImageButton>(R.id.btnPremium4Config)?.apply {
            visibility = View.GONE
            isFocusable = false
            isClickable = false
            setOnClickListener(null)
        }

        // Navigation runs only inside the callback, after the credential cleanup reports back;
        // finishAffinity clears this task's activities before the login screen starts.
        bindActionButton(activity.findViewById(R.id.btnPremium4Logout)) {
            MacPanelSync.clearPanelCredentialsOnLogout(activity) {
                activity.finishAffinity()
                activity.startActivity(
                    Intent(activity, LoginActivity::class.java)
                )
            }
        }

        bindButton(activity, R.id.premium4BtnExplore, Section.EXPLORE, selected)
        bindButton(activity, R.id.premium4BtnChannels, Section.CHANNELS, selected)
        bindButton(activity, R.id.premium4BtnMovies, Section.MOVIES, selected)
        bindButton(activity, R.id.premium4BtnSeries, Section.SERIES, selected)
        bindButton(activity, R.id.premium4BtnKids, Section.KIDS, selected)
        bindButton(activity, R.id.premium4BtnAnime, Section.ANIME, selected)
        bindButton(activity, R.id.premium4BtnNovelas, Section.NOVELAS, selected)
        bindButton(activity, R.id.premium4BtnGames, Section.GAMES, selected)
        bindButton(activity, R.id.premium4BtnSports, Section.SPORTS, selected)
        bindButton(activity, R.id.premium4BtnRenew, Section.RENEW, selected)

        // The settings entry is shown and opens its own activity directly instead of going through
        // open, since Section has no settings value.
        activity.findViewById<Button>(R.id.premium4BtnSettings)?.apply {
            visibility = View.VISIBLE
            setOnClickListener {
                activity.startActivity(
                    Intent(activity, GoogleTvSettingsActivity::class.java)
                )
            }
        }

        decorateMenuButton(activity.findViewById(R.id.premium4BtnExplore), R.drawable.ic_svg_home_start, "Início", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnChannels), R.drawable.ic_svg_channels_start, "Canais", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnMovies), R.drawable.ic_svg_movies_start, "Filmes", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnSeries), R.drawable.ic_svg_series_start, "Séries", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnKids), R.drawable.ic_svg_kids_start, "Kids", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnAnime), R.drawable.ic_svg_anime_start, "Animes", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnNovelas), R.drawable.ic_svg_novelas_start, "Novelas", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnGames), R.drawable.ic_svg_games_start, "Jogos Retro", 20, 20)

        // Visibility is first set from the current enabled state so the menu does not wait on the
        // refresh below.
        activity.findViewById<View>(R.id.premium4BtnGames)?.visibility =
            if (RetroPanelAccessManager.isEnabled(activity)) View.VISIBLE else View.GONE

        // The callback can arrive after the screen is gone, so it checks finishing or destroyed
        // before touching views again.
        RetroPanelAccessManager.refresh(activity, true) { enabled ->
            if (activity.isFinishing || activity.isDestroyed) return@refresh
            activity.findViewById<View>(R.id.premium4BtnGames)?.visibility =
                if (enabled) View.VISIBLE else View.GONE
        }

        decorateMenuButton(activity.findViewById(R.id.premium4BtnSettings), R.drawable.ic_menu_config, "Configurações", 20, 20)
        decorateMenuButton(activity.findViewById(R.id.premium4BtnRenew), R.drawable.ic_svg_renew_start, "Renovar", 20, 20)

        // Runs after every button is bound and decorated, so whatever it changes on these views is
        // not overwritten by the steps above.
        RenewFeatureGate.applyTvViews(activity)
    }

    /**
     * Prefers the expiry saved with the credentials and uses the cached preference text only when
     * that is blank; a read that throws counts as blank.
     */
    private fun resolveExpiryText(activity: Activity): String {
        val mac = try {
            AuthSessionManager.getSavedCredentials(activity).vencimento
        } catch (_: Exception) {
            ""
        }

        val api = try {
            activity.getSharedPreferences(PREF_HOME, Activity.MODE_PRIVATE)
                .getString(KEY_USER_VENCIMENTO_TEXT, "")
        } catch (_: Exception) {
            ""
        }

        // Label prefixes are removed case-insensitively, so "Vence em 05/03/2024" becomes
        // "05/03/2024" before formatting.
        val raw = mac.ifBlank { api.orEmpty() }
            .replace("Vencimento da conta:", "", ignoreCase = true)
            .replace("Vence em", "", ignoreCase = true)
            .replace("Vence:", "", ignoreCase = true)
            .trim()

        return formatExpiryDate(raw)
    }

    private fun formatExpiryDate(raw: String): String {
        val value = raw.trim()
        // Blank or dash-only input shows the "--" placeholder.
        if (value.isBlank() || value == "--" || value == "-") return "--"

        // The first day-month-year run found anywhere in the text wins, with dash or slash
        // separators; "5-3-24" gives day "05", month "03", year "24".
        val regex = Regex("(\\d{1,2})[\\-/](\\d{1,2})[\\-/](\\d{2,4})")
        val match = regex.find(value)
        if (match != null) {
            val day = match.groupValues[1].padStart(2, '0')
            val month = match.groupValues[2].padStart(2, '0')
            val yearRaw = match.groupValues[3]
            // Two-digit years are put in the 2000s, so "24" becomes "2024" and the example above
            // returns "05/03/2024".
            val year = if (yearRaw.length == 2) "20$yearRaw" else yearRaw
            return "$day/$month/$year"
        }

        // Tried in order only when the regex finds nothing; the first pattern that parses decides
        // the date, and any time part is dropped from the output.
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "MM/dd/yyyy hh:mm a",
            "MM/dd/yyyy HH:mm",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
            "dd/MM/yyyy"
        )

        for (pattern in patterns) {
            try {
                // Parsing uses the device locale, which affects text fields such as the AM/PM
                // marker in "hh:mm a"; a pattern that throws moves on to the next one.
                val parsed = SimpleDateFormat(pattern, Locale.getDefault()).parse(value)
                if (parsed != null) {
                    return SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(parsed)
                }
            } catch (_: Exception) {
            }
        }

        // Text no pattern understands is shown as its first ten characters instead of failing.
        return value.take(10)
    }

    /**
     * Gives each menu button the same row background with every selection-like state cleared, then
     * ties its click to the Section passed in.
     */
    private fun bindButton(activity: Activity, resId: Int, section: Section, selected: Section) {
        val button = activity.findViewById<Button>(resId) ?: return
        // Sem estado selected/focus visual no Premium4.
        button.tag = null
        button.isAllCaps = false

        try {
            button.setBackgroundResource(R.drawable.bg_premium4_menu_row)
        } catch (_: Exception) {
        }

        button.isSelected = false
        button.isActivated = false
        button.isPressed = false

        // defaultFocusHighlightEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                button.defaultFocusHighlightEnabled = false
            } catch (_: Exception) {
            }
        }

        button.setOnClickListener { open(activity, section) }
    }


    /**
     * Header icons accept null so a layout may omit any of them; each gets the focus background
     * and runs its action on click.
     */
    private fun bindActionButton(button: ImageButton?, action: () -> Unit) {
        if (button == null) return
        button.tag = null
        try {
            button.setBackgroundResource(R.drawable.bg_premium4_header_icon_focus)
        } catch (_: Exception) {
        }
        button.setOnClickListener { action() }
    }


    /**
     * Sets icon, label, spacing and sizes from code, so these values override what the layout
     * declares for the same button.
     */
    private fun decorateMenuButton(
        button: Button?,
        drawableRes: Int,
        contentDesc: String,
        iconWidthDp: Int,
        iconHeightDp: Int
    ) {
        if (button == null) return
        button.contentDescription = contentDesc
        // mutate gives this button its own drawable state, and bounds are set by hand because
        // setCompoundDrawablesRelative keeps the drawable's current bounds.
        val drawable = AppCompatResources.getDrawable(button.context, drawableRes)?.mutate()
        if (drawable != null) {
            // Bounds manuais para dimensões customizadas em cada botão.
            drawable.setBounds(0, 0, button.dp(iconWidthDp), button.dp(iconHeightDp))
            button.setCompoundDrawablesRelative(drawable, null, null, null)
            // Espaço aproximado entre o ícone e as letras
            button.compoundDrawablePadding = button.dp(10)
        }
        button.text = contentDesc
        button.gravity = Gravity.CENTER_VERTICAL
        button.includeFontPadding = false
        // TextView's minWidth and View's minimumWidth are separate limits, so both are cleared,
        // and likewise both heights are set to 40dp.
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = button.dp(40)
        button.minimumHeight = button.dp(40)
        // Padding pequeno para diminuir o espaço antes das 'letras'
        button.setPadding(button.dp(14), 0, button.dp(10), 0)
    }

    /**
     * Converts dp to pixels and truncates; 10dp at density 1.5 gives 15 pixels, and 20dp at
     * density 2.0 gives 40.
     */
    private fun android.view.View.dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * If recreate throws, the activity is restarted by finishing it and starting its own original
     * intent.
     */
    private fun safeRefresh(activity: Activity) {
        try {
            activity.recreate()
        } catch (_: Exception) {
            val intent = activity.intent
            activity.finish()
            activity.startActivity(intent)
        }
    }

    /**
     * Most sections open the same panel activity and differ only in the "start_section" extra;
     * channels, sports and renew go to their own routes.
     */
    private fun open(activity: Activity, section: Section) {
        when (section) {
            Section.EXPLORE -> activity.startActivity(
                Intent(activity, VxCorePanelActivity::class.java)
                    .putExtra("start_section", "home")
            )

            Section.CHANNELS -> ChannelScreenRouter.open(activity)

            Section.MOVIES -> activity.startActivity(
                Intent(activity, VxCorePanelActivity::class.java)
                    .putExtra("start_section", "movies")
            )

            Section.SERIES -> activity.startActivity(
                Intent(activity, VxCorePanelActivity::class.java)
                    .putExtra("start_section", "series")
            )

            Section.KIDS -> activity.startActivity(
                Intent(activity, VxCorePanelActivity::class.java)
                    .putExtra("start_section", "kids")
            )

            Section.ANIME -> activity.startActivity(
                Intent(activity, VxCorePanelActivity::class.java)
                    .putExtra("start_section", "anime")
            )

            Section.NOVELAS -> activity.startActivity(
                Intent(activity, VxCorePanelActivity::class.java)
                    .putExtra("start_section", "novelas")
            )

            Section.GAMES -> {
                // The games screen starts only from the callback this access check invokes.
                RetroPanelAccessManager.ensureAllowed(activity) {
                    activity.startActivity(
                        Intent(activity, TFA17::class.java)
                    )
                }
            }

            Section.SPORTS -> activity.startActivity(
                Intent(activity, ClassificacaoActivity::class.java)
            )

            Section.RENEW -> RenewFeatureGate.openTv(activity)
        }
    }
}
