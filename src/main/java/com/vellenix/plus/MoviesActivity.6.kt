package com.vellenix.plus

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

class MoviesActivity : LocalizedActivity() {
    private lateinit var inputBuscar: EditText
    private lateinit var txtBuscarHint: TextView
    private lateinit var listCategorias: ListView
    private lateinit var gridFilmes: GridView

    private val handler = Handler(Looper.getMainLooper())
    private val buscaHandler = Handler(Looper.getMainLooper())

    private lateinit var repo: IPTVRepo


    private val categoriasLista = mutableListOf<String>()
    private var emBusca = false
    /**
     * -1 means no category. getOrNull then yields "", which matches no category name.
     */
    private var ultimaCategoria = -1
    private var ultimaQuery = ""

    private lateinit var categoriasAdapter: CategoriasAdapter
  
  
    private val longPressHandler = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null
    private var longPressActivePos = 0
    private var longPressStartedAt = 0L
    private var longPressTriggered = false
    private var suppressNextClickUntil = 0L

    private var lastGridFocusPosition: Int = 0

    val filmesListaPage = mutableListOf<MovieItem>()

    private var suppressMovieDownFromSearchUntil = 0L
    private var movieSearchExitDownTime = 0L
    private var lastMovieDirectionalKey = 0
    private var lastMovieDirectionalDownTime = 0L
    private var lastMovieDirectionalAt = 0L
  
    private var pendingMovieFocusAfterAppend = 0
    private var moviePendingFocusPosition = 0

    private var movieFocusMoveInProgress = false
    /**
     * Incremented to cancel pending focus moves; completions compare against it.
     */
    private var movieFocusRequestToken = 0
    private var movieGridScrolling = false

    private fun focusMovieChildAndReveal(target: Int, token: Int): Boolean {
        // A request whose token is no longer current has been superseded, so it reports done
        // without touching focus. False means only that the target row is not laid out or refused
        // focus.
        if (token != movieFocusRequestToken) return true
        val count = filmesAdapter.count
        if (target !in 0 until count) {
            finishMovieFocusMove(token)
            return true
        }

        val first = gridFilmes.firstVisiblePosition
        val idx = target - first
        if (idx !in 0 until gridFilmes.childCount) return false

        val child = gridFilmes.getChildAt(idx)
        // Before layout a child can measure 0x0; at least 1x1 keeps the rectangle non-empty, so
        // there is still something to bring on screen.
        val rect = Rect(0, 0, child.width.coerceAtLeast(1), child.height.coerceAtLeast(1))

        // Padrão Android: primeiro mostra a linha; depois pede foco explícito; e reforça a visibilidade.
        try { child.requestRectangleOnScreen(rect, true) } catch (_: Exception) {}
        val gotFocus = try {
            if (!child.hasFocus()) child.requestFocus() else true
        } catch (_: Exception) {
            false
        }
        if (!gotFocus) return false
        try { child.requestRectangleOnScreen(rect, true) } catch (_: Exception) {}

        lastGridFocusPosition = target
        moviePendingFocusPosition = -1
        try { filmesAdapter.setFocusedPosition(target) } catch (_: Exception) {}
        refreshMovieGridFocus(target, target)
        finishMovieFocusMove(token)
        return true
    }

    private fun finishMovieFocusMove(token: Int) {
        if (token != movieFocusRequestToken) return
        movieFocusMoveInProgress = false
        // Clears the pending target only when it is the position actually reached; a different
        // pending target stays set.
        if (moviePendingFocusPosition == lastGridFocusPosition) {
            moviePendingFocusPosition = -1
        }
    }

    private fun focusPendingMovieAfterAppendIfNeeded() {
        val pending = pendingMovieFocusAfterAppend
        // -1 means nothing pending. It is reset before posting so a second call cannot post the
        // same focus twice.
        if (pending < 0) return
        pendingMovieFocusAfterAppend = -1
        gridFilmes.postDelayed({
            val count = filmesAdapter.count
            // Clamped to the current count. For example, a pending 30 with 25 items focuses 24.
            if (count > 0) focusMoviePoster(pending.coerceIn(0, count - 1))
        }, 40)
    }
    /**
     * Preference order is last focused, then selected, then checked, then 0. Returns -1 only for
     * an empty grid.
     */
    private fun getSafeMovieGridPosition(): Int {
        val count = filmesAdapter.count
        if (count <= 0) return -1
        var pos = gridFilmes.selectedItemPosition
        val checked = gridFilmes.checkedItemPosition
        if (lastGridFocusPosition in 0 until count) pos = lastGridFocusPosition
        else if (pos !in 0 until count) {
            pos = if (checked in 0 until count) checked else 0
        }
        return pos.coerceIn(0, count - 1)
    }

    private fun selectMovieGridPosition(position: Int, @Suppress("UNUSED_PARAMETER") smooth: Boolean) {
        // Filmes usa foco puro. Nada de checked/selected no GridView para evitar highlight duplicado/pisca.
        focusMoviePoster(position)
    }

    // Atualiza apenas as linhas de categorias visíveis.
    private fun refreshCategoryFocusRows() {
        try {
            val count = listCategorias.childCount
            for (i in 0 until count) {
                val child = listCategorias.getChildAt(i) ?: continue
                val hasFocus = child.hasFocus()
                child.background = buildCategoryBackground(hasFocus)
                child.isSelected = hasFocus
                child.isActivated = hasFocus
                child.scaleX = 1f
                child.scaleY = 1f
                child.findViewById<TextView>(R.id.textItem)?.isSelected = hasFocus
            }
        } catch (_: Exception) {
            try { categoriasAdapter.notifyDataSetChanged() } catch (_: Exception) {}
        }
    }

    private fun refreshMovieGridFocus(@Suppress("UNUSED_PARAMETER") oldPos: Int, @Suppress("UNUSED_PARAMETER") newPos: Int) {
        if (movieGridScrolling) return
        // Só altera o estado de foco nos itens visíveis.
        try {
            val first = gridFilmes.firstVisiblePosition
            val count = gridFilmes.childCount
            for (i in 0 until count) {
                val child = gridFilmes.getChildAt(i) ?: continue
                val pos = first + i
                filmesAdapter.bindFocusState(child, pos)
            }
        } catch (_: Exception) {
            try { gridFilmes.invalidateViews() } catch (_: Exception) {}
        }
    }
    private fun iniciarLongPress(pos: Int) {
        cancelarLongPress()
        longPressActivePos = pos
        longPressStartedAt = SystemClock.elapsedRealtime()
        longPressTriggered = false
        // The runnable acts only if the same position is still held; any cancel sets the position
        // to -1.
        val r = Runnable {
            if (longPressActivePos == pos) {
                removerDeContinuarAssistindo(pos)
            }
        }
        longPressRunnable = r
        longPressHandler.postDelayed(r, 3000L)
        txtBuscarHint.text = "Segure OK por 3s no filme para remover da lista"
    }

    private fun finalizarLongPress(pos: Int) {
        val elapsed = SystemClock.elapsedRealtime() - longPressStartedAt
        // Removes every callback on this handler, not just the long-press runnable.
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null

        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        // Outside "Continuar assistindo" a release only cancels and never opens the player here.
        if (cat != "Continuar assistindo") {
            cancelarLongPress()
            return
        }

        // Já removeu no runnable. Soltar não deve abrir o player.
        if (longPressTriggered) {
            suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L
            cancelarLongPress()
            return
        }

        // Se soltou antes dos 3s, comportamento normal: abrir o player.
        if (elapsed < 3000L) {
            cancelarLongPress()
            abrirPlayer(pos)
            return
        }

        // Caso extremo: aguardou os 3s, mas o runnable não chegou a apagar.
        suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L
        cancelarLongPress()
    }

    private fun cancelarLongPress() {
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null
        longPressActivePos = -1
        longPressStartedAt = 0L
        longPressTriggered = false
        if (!emBusca) updateGridStatus()
    }

    private fun removerDeContinuarAssistindo(pos: Int) {
        if (pos < 0 || pos >= filmesListaPage.size) {
            cancelarLongPress()
            return
        }
        val item = filmesListaPage[pos]
        // Bloqueia o clique que veio logo depois do KeyUp, evitando entrar no player por engano.
        longPressTriggered = true
        suppressNextClickUntil = SystemClock.elapsedRealtime() + 1200L
        // A failed removal is swallowed. The toast, reload and cancel still run on the main
        // thread.
        getIoExecutor().execute {
            try {
                repo.removeContinueWatching("movie", item.url)
            } catch (_: Exception) {
            }
            handler.post {
                Toast.makeText(this, "Removido de Continuar assistindo", Toast.LENGTH_SHORT).show()
                // Reloads only if that category is still selected, since the user may have
                // switched while the IO ran.
                if (categoriasLista.getOrNull(ultimaCategoria).orEmpty() == "Continuar assistindo") {
                    carregarFilmesCategoriaDoDb("Continuar assistindo", force = true)
                }
                cancelarLongPress()
            }
        }
    }


    private fun configurarBusca() {
        // DPAD DOWN no campo de busca leva o foco para o primeiro card da grade.
        inputBuscar.setOnKeyListener { _, keyCode, event ->
            when {
                // DOWN is consumed even in a blocked category. With an empty list it returns
                // false, so default focus handling applies.
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN && filmesListaPage.isNotEmpty() -> {
                    val catName = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
                    if (isCategoryBlockedMovie(catName)) return@setOnKeyListener true

                    // Only the first ACTION_DOWN acts; repeats and the key-up are consumed without
                    // effect.
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                        suppressMovieDownFromSearchUntil = SystemClock.elapsedRealtime() + 350L
                        movieSearchExitDownTime = event.downTime
                        lastMovieDirectionalKey = 0
                        // Long.MIN_VALUE keeps any real earlier down time from matching.
                        lastMovieDirectionalDownTime = Long.MIN_VALUE
                        lastMovieDirectionalAt = 0L
                        // Bumping the token invalidates focus moves already in flight.
                        movieFocusRequestToken += 1
                        movieFocusMoveInProgress = false
                        moviePendingFocusPosition = -1
                        pendingMovieFocusAfterAppend = -1
                        lastGridFocusPosition = -1
                        try { filmesAdapter.setFocusedPosition(-1) } catch (_: Exception) {}
                        refreshMovieGridFocus(-1, -1)
                        // Posted so focus moves after this key event finishes. It is skipped if
                        // the activity is finishing or the grid emptied.
                        gridFilmes.post {
                            if (!isFinishing && filmesAdapter.count > 0) focusMoviePoster(0)
                        }
                    }
                    true
                }
                else -> false
            }
        }

        inputBuscar.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                // Evita reprocessar sem real mudança, evitando carga extra.
                if (q == ultimaQuery) return
                ultimaQuery = q
                // Debounce: each change cancels the previous pending search, so only text left
                // unchanged for 120 ms is searched.
                buscaHandler.removeCallbacksAndMessages(null)
                buscaHandler.postDelayed({ aplicarBusca(q) }, 120)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun aplicarBusca(qRaw: String) {
        val q = qRaw.trim()
        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()

        if (isCategoryBlockedMovie(cat)) {
            txtBuscarHint.text = getTopHintText()
            return
        }

        // Menos de 2 letras não pesquisa nada.
        // Se a busca antiga estava ativa, volta automaticamente para a categoria atual.
        if (q.length < 2) {
            if (emBusca) {
                emBusca = false
                txtBuscarHint.text = getTopHintText()
                carregarFilmesCategoriaDoDb(cat, force = false)
            }
            return
        }

        emBusca = true
        loadSearchFirstPage(q)
    }

    private fun limparBuscaSeNecessario() {
        // Limpa o texto da busca e volta ao estado sem filtro.
        if (inputBuscar.text.isNotEmpty()) {
            // setText("") still triggers a debounced empty search. Because emBusca is already
            // false when it runs, that search does not reload the category.
            buscaHandler.removeCallbacksAndMessages(null)
            inputBuscar.setText("")
            ultimaQuery = ""
            emBusca = false
            txtBuscarHint.text = getTopHintText()
        }
    }

    private lateinit var filmesAdapter: MoviePosterAdapter

}
