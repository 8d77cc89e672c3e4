package com.vellenix.plus

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.text.Normalizer
import java.util.Locale

class MoviesActivity : LocalizedActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private val categoriaHoverHandler = Handler(Looper.getMainLooper())

    private lateinit var listCategorias: ListView
    private lateinit var gridFilmes: GridView

    private val categoriasLista = ArrayList<String>()
    internal val filmesListaPage: MutableList<MovieItem> = ArrayList()
    private var ultimaCategoria = -1

    private lateinit var categoriasAdapter: CategoriasAdapter
    private lateinit var filmesAdapter: MoviePosterAdapter

    private var lastMovieCategoryDirectionalDownTime = 0L
    private var lastMovieCategoryDirectionalKey = 0
    private var lastMovieCategoryDirectionalAt = 0L

    private var moveFocusToGridAfterLoad = false
    private var suppressNextClickUntil = 0L
    
    private var unlockedCats = HashSet<String>()
    private lateinit var txtBuscarHint: TextView
    private lateinit var currentSelectedCategory: String
    private var lastGridFocusPosition = 0
    private var movieCategoryFocusRequestToken = 0
private var lastCategoryFocusPosition = 0

    /**
     * Builds a search key: lowercase, accents stripped, anything outside a-z, 0-9 and space turned
     * into a space, runs of spaces collapsed. For example, "Ação & Aventura!" becomes "acao
     * aventura". If normalizing throws, only the trim and lowercase are kept.
     */
    private fun normKey(s: String): String {
        return try {
            val t = s.trim().lowercase(Locale.getDefault())
            val nfd = Normalizer.normalize(t, Normalizer.Form.NFD)
            nfd.replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            s.trim().lowercase(Locale.getDefault())
        }
    }

    private fun filterMoviesInMemory(list: List<MovieItem>, q: String): List<MovieItem> {
        val qq = normKey(q)
        // A normalized query shorter than 2 characters does not filter, so an empty or one-letter
        // search returns the list unchanged.
        if (qq.length < 2) return list
        return list.filter { normKey(it.nome ?: "").contains(qq) }
    }

    /**
     * The whole list is kept only for an adult category that has been unlocked. Everywhere else,
     * items flagged as adult by name or category are removed.
     */
    private fun filterAdultMoviesForCategory(list: List<MovieItem>, category: String?): List<MovieItem> {
        if (AdultContentManager.isAdultCategory(category) && isAdultCategoryUnlocked(category)) return list
        return list.filter { !AdultContentManager.isAdultContent(it.nome, it.category) }
    }

    /**
     * Matching is by substring on the normalized name, so any key appearing anywhere inside the
     * name marks the category as adult.
     */
    private fun isAdultCategoryByName(cat: String?): Boolean {
        val c = normKey(cat.orEmpty())
        val keys = listOf("adulto", "adultos", "18", "18+", "+18", "porno", "porn", "pornografia", "sex", "sexy", "xxx", "hentai", "erotico", "erotica", "hot")
        return keys.any { c.contains(it) }
    }

    /**
     * The check ignores case. Unlocks live only in this activity's set, so they last only as long
     * as the instance does.
     */
    private fun isAdultCategoryUnlocked(cat: String?): Boolean {
        return unlockedCats.any { it.equals(cat, ignoreCase = true) }
    }

    private fun isCategoryBlockedMovie(cat: String?): Boolean {
        if (!AdultContentManager.isAdultCategory(cat)) return false
        return !isAdultCategoryUnlocked(cat)
    }

    private fun isAdultBlockEnabled(): Boolean = AdultContentManager.isEnabled(this)

    /**
     * With adult content disabled or no code configured, only a toast is shown and onOk never
     * runs.
     */
    private fun pedirPin(cat: String?, onOk: () -> Unit) {
        if (!isAdultBlockEnabled()) return Toast.makeText(this, "Ative o conteúdo adulto em Google TV Settings", Toast.LENGTH_SHORT).show()
        if (!AdultContentManager.isPinConfigured(this)) return Toast.makeText(this, "Defina um código adulto de 4 a 12 dígitos em Google TV Settings", Toast.LENGTH_SHORT).show()
        val ctx = this
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 18, 24, 6)
        }
        val msg = TextView(ctx).apply {
            text = "Digite o código adulto para liberar:"
            setTextColor(Color.WHITE)
            textSize = 14f
        }
        val catLabel = TextView(ctx).apply {
            text = cat.orEmpty()
            setTextColor(AppAccentManager.getAccentColor(ctx))
            textSize = 13f
            setPadding(0, 6, 0, 12)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val pin = EditText(ctx).apply {
            hint = "Código adulto"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
        }
        container.addView(msg)
        container.addView(catLabel)
        container.addView(pin)
        // The positive button gets no listener here. Its listener is attached after show(), so a
        // wrong code does not close the dialog.
        val dialog = AlertDialog.Builder(ctx)
            .setTitle("Categoria adulta bloqueada")
            .setView(container)
            .setCancelable(true)
            .setPositiveButton("Liberar", null)
            .setNegativeButton("Cancelar", null)
            .create()
        dialog.show()
        // getButton returns the button only once the dialog has been shown, so this call must stay
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val typed = pin.text?.toString()?.trim().orEmpty()
            if (!AdultContentManager.matchesPin(this, typed)) {
                Toast.makeText(this, "Código adulto incorreto", Toast.LENGTH_SHORT).show()
                pin.setText("")
                pin.requestFocus()
                return@setOnClickListener
            }
            // A null category is recorded as an empty name.
            unlockedCats.add(cat.orEmpty())
            handler.post {
                txtBuscarHint.text = ""
                categoriasAdapter.notifyDataSetChanged()
            }
            dialog.dismiss()
            onOk()
        }
        // The short delay lets the dialog finish laying out before the code field takes focus.
        handler.postDelayed({ try { pin.requestFocus() } catch (_: Exception) {} }, 50)
    }

    private fun buildCategoryBackground(isSelected: Boolean): GradientDrawable {
        val drawable = GradientDrawable().apply {
            cornerRadius = tvGridDp(14).toFloat()
            // Alpha 132 and 102 out of 255 give roughly 52% and 40% black, so the selected row
            // reads darker.
            setColor(if (isSelected) Color.argb(132, 0, 0, 0) else Color.argb(102, 0, 0, 0))
            if (isSelected) {
                setStroke(tvGridDp(3), AppAccentManager.getAccentColor(this@MoviesActivity))
            } else {
                setStroke(0, Color.TRANSPARENT)
            }
        }
        return drawable
    }
    

    private fun configurarInteracao() {
        listCategorias.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
            limparBuscaSeNecessario()
            val cat = categoriasLista.getOrNull(pos) ?: return@OnItemClickListener
            ultimaCategoria = pos
            currentSelectedCategory = cat
            lastCategoryFocusPosition = pos
            refreshCategoryFocusRows()
            // Pending hover callbacks are dropped so a delayed hover action cannot replace the
            // category just clicked.
            categoriaHoverHandler.removeCallbacksAndMessages(null)
            // A blocked category loads its movies only from the PIN callback, after the unlock
            // succeeds.
            if (isCategoryBlockedMovie(cat)) {
                pedirPin(cat) { carregarFilmesCategoriaDoDb(cat, true) }
                return@OnItemClickListener
            }
            selecionarCategoria(pos, true)
        }
        listCategorias.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                refreshCategoryFocusRows()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        listCategorias.setOnKeyListener(null)
        gridFilmes.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                refreshMovieGridFocus(lastGridFocusPosition, lastGridFocusPosition)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                refreshMovieGridFocus(lastGridFocusPosition, lastGridFocusPosition)
            }
        }
        gridFilmes.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
            if (SystemClock.elapsedRealtime() < suppressNextClickUntil) {
                return@OnItemClickListener
            }
            abrirPlayer(pos)
        }

        listCategorias.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && categoriasLista.isNotEmpty()) {
                // Posting runs the focus restore after the ListView finishes its own focus
                // handling. The last focused row is used if it is still valid, otherwise the
                // selected category.
                handler.post {
                    val focusTarget = lastCategoryFocusPosition.takeIf { it in categoriasLista.indices } ?: ultimaCategoria
                    focusMovieCategory(focusTarget)
                }
            } else {
                handler.post { refreshCategoryFocusRows() }
            }
        }

        gridFilmes.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && filmesAdapter.count > 0) {
                handler.post { focusMoviePoster(getSafeMovieGridPosition()) }
            }
        }
    }

    /**
     * Returns true when a D-pad key down should be dropped. A first press is dropped only if it
     * has the same key and downTime as the last accepted one, meaning the same press was delivered
     * twice. Auto-repeats of a press are let through at most once every 75 ms. A downTime of 0 is
     * never treated as a duplicate.
     */
    private fun consumeMovieCategoryDirectionalDuplicate(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false
        val now = SystemClock.elapsedRealtime()
        if (event.repeatCount > 0) {
            if (keyCode == lastMovieCategoryDirectionalKey && event.downTime > 0L && event.downTime == lastMovieCategoryDirectionalDownTime && lastMovieCategoryDirectionalAt > 0L && now - lastMovieCategoryDirectionalAt < 75L) return true
            lastMovieCategoryDirectionalKey = keyCode
            lastMovieCategoryDirectionalDownTime = event.downTime
            lastMovieCategoryDirectionalAt = now
            return false
        }
        if (keyCode == lastMovieCategoryDirectionalKey && event.downTime > 0L && event.downTime == lastMovieCategoryDirectionalDownTime) return true
        lastMovieCategoryDirectionalKey = keyCode
        lastMovieCategoryDirectionalDownTime = event.downTime
        lastMovieCategoryDirectionalAt = now
        return false
    }

    private fun handleMovieCategoryKey(sourcePosition: Int, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (categoriasLista.isEmpty()) return false
        // Position is taken from the last focused row, then the source row, then the selected
        // category. It is clamped because ultimaCategoria can still be -1.
        val resolvedPosition = lastCategoryFocusPosition.takeIf { it in categoriasLista.indices }
            ?: sourcePosition.takeIf { it in categoriasLista.indices }
            ?: ultimaCategoria
        val safePos = resolvedPosition.coerceIn(0, categoriasLista.lastIndex)
        val cat = categoriasLista.getOrNull(safePos).orEmpty()

        // This runs before any action, so a dropped duplicate has no effect, including the PIN
        // prompt.
        if (consumeMovieCategoryDirectionalDuplicate(keyCode, event)) return true

        // Enter on a blocked category opens the PIN prompt instead of loading the category.
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && isCategoryBlockedMovie(cat)) {
            pedirPin(cat) { carregarFilmesCategoriaDoDb(cat, true) }
            return true
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Up from the first row moves focus to the home button.
                if (safePos > 0) focusMovieCategory(safePos - 1)
                else {
                    movieCategoryFocusRequestToken++
                    findViewById<View>(R.id.btnHome)?.requestFocus()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down on the last row stays put but still consumes the key.
                val next = (safePos + 1).coerceAtMost(categoriasLista.lastIndex)
                if (next != safePos) focusMovieCategory(next)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                movieCategoryFocusRequestToken++
                if (!isCategoryBlockedMovie(cat)) {
                    moveFocusToGridAfterLoad = true
                    // The category is loaded first only when no movies are showing yet.
                    if (filmesListaPage.isEmpty()) selecionarCategoria(safePos, true)
                    focusFirstMovieOrCategory()
                }
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                categoriaHoverHandler.removeCallbacksAndMessages(null)
                moveFocusToGridAfterLoad = true
                selecionarCategoria(safePos, true)
                focusFirstMovieOrCategory()
                return true
            }
        }
        return false
    }

}
