package com.vellenix.plus

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Catálogo de séries da TV: categorias à esquerda, grade de pôsteres à direita, relógio no topo.
 * Categoria adulta pede o código; pôster abre os detalhes da série.
 */
class SeriesActivity : LocalizedActivity() {

    private lateinit var listCategorias: ListView
    private lateinit var gridSeries: GridView
    private lateinit var seriesAdapter: SeriesPosterAdapter
    private lateinit var repo: IPTVRepo

    internal val clockHandler = Handler(Looper.getMainLooper())
    internal val seriesListaPage: MutableList<SeriesItem> = ArrayList()
    private val categoriasLista = ArrayList<String>()
    private val unlockedCats = HashSet<String>()
    private var ultimaCategoria = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        repo = IPTVRepo(this)

        listCategorias = findViewById(R.id.listCategorias)
        gridSeries = findViewById(R.id.gridSeries)
        findViewById<TextView>(R.id.txtClock)?.let { clockHandler.post(RelogioTopoRunnable(it, this)) }

        seriesAdapter = SeriesPosterAdapter(this)
        seriesAdapter.onPosterClick = { pos -> abrirDetalhes(pos) }
        gridSeries.adapter = seriesAdapter
        gridSeries.setOnItemClickListener { _, _, pos, _ -> abrirDetalhes(pos) }

        listCategorias.setOnItemClickListener { _, _, pos, _ ->
            val cat = categoriasLista.getOrNull(pos) ?: return@setOnItemClickListener
            if (AdultContentManager.isAdultCategory(cat) && cat !in unlockedCats) {
                pedirPin(cat) { ConfigurarInteracaoCategoria(this, pos).invoke() }
                return@setOnItemClickListener
            }
            selecionarCategoria(pos, true)
        }
        listCategorias.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && seriesListaPage.isNotEmpty()) {
                focusSeriesPoster(0)
                true
            } else {
                false
            }
        }

        val busca = intent.getStringExtra("search_query")?.trim().orEmpty()
        carregarCategorias(busca)
    }

    private fun carregarCategorias(busca: String) {
        thread {
            val cats = try { repo.listSeriesCategories() } catch (_: Exception) { emptyList() }
            val ordenadas = CategoryOrderManager.apply(this, CategoryOrderManager.TYPE_SERIES, cats)
            val resultadoBusca = if (busca.isNotBlank()) {
                try { repo.searchSeries(busca) } catch (_: Exception) { emptyList() }
            } else {
                null
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                categoriasLista.clear()
                categoriasLista.addAll(ordenadas)
                listCategorias.adapter = object : ArrayAdapter<String>(this, R.layout.item_list_tv, R.id.textItem, categoriasLista) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val v = super.getView(position, convertView, parent)
                        v.findViewById<TextView>(R.id.textItem)?.setTextColor(
                            if (position == ultimaCategoria) AppAccentManager.getAccentColor(this@SeriesActivity) else Color.WHITE
                        )
                        return v
                    }
                }
                if (resultadoBusca != null) {
                    mostrarSeries(resultadoBusca.filter { !AdultContentManager.isAdultContent(it.nome, it.category) })
                    if (seriesListaPage.isNotEmpty()) focusSeriesPoster(0)
                } else {
                    val inicial = categoriasLista.indexOfFirst { !AdultContentManager.isAdultCategory(it) }
                    if (inicial >= 0) selecionarCategoria(inicial, false)
                    listCategorias.requestFocus()
                }
            }
        }
    }

    internal fun selecionarCategoria(pos: Int, focar: Boolean) {
        val cat = categoriasLista.getOrNull(pos) ?: return
        ultimaCategoria = pos
        (listCategorias.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        thread {
            val lista = try { repo.listSeriesByCategory(cat) } catch (_: Exception) { emptyList() }
            // Fora de categoria adulta liberada, títulos adultos não aparecem.
            val filtrada = if (AdultContentManager.isAdultCategory(cat)) lista
                else lista.filter { !AdultContentManager.isAdultContent(it.nome, it.category) }
            runOnUiThread {
                if (isFinishing || isDestroyed || ultimaCategoria != pos) return@runOnUiThread
                mostrarSeries(filtrada)
                if (focar && seriesListaPage.isNotEmpty()) focusSeriesPoster(0)
            }
        }
    }

    private fun mostrarSeries(lista: List<SeriesItem>) {
        seriesListaPage.clear()
        seriesListaPage.addAll(lista)
        seriesAdapter.setItems(seriesListaPage)
        if (lista.isEmpty()) Toast.makeText(this, "Nenhuma série encontrada", Toast.LENGTH_SHORT).show()
    }

    internal fun focusSeriesPoster(pos: Int) {
        if (pos !in seriesListaPage.indices) return
        gridSeries.requestFocus()
        gridSeries.setSelection(pos)
        seriesAdapter.setFocusedPosition(pos)
    }

    private fun abrirDetalhes(pos: Int) {
        val item = seriesListaPage.getOrNull(pos) ?: return
        startActivity(Intent(this, SeriesDetailsActivity::class.java).apply {
            putExtra("serie", item.nome)
            putExtra("poster", item.logo)
            putExtra("category", item.category)
            putExtra("series_id", item.seriesId)
            item.tmdb_rating?.takeIf { it > 0f }?.let { putExtra("rating", it) }
        })
    }

    /** Código adulto; sem conteúdo adulto ativo ou sem código definido só avisa. */
    private fun pedirPin(cat: String, onOk: () -> Unit) {
        if (!AdultContentManager.isEnabled(this)) return Toast.makeText(this, "Ative o conteúdo adulto em Google TV Settings", Toast.LENGTH_SHORT).show()
        if (!AdultContentManager.isPinConfigured(this)) return Toast.makeText(this, "Defina um código adulto de 4 a 12 dígitos em Google TV Settings", Toast.LENGTH_SHORT).show()
        val pin = EditText(this).apply {
            hint = "Código adulto"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Categoria adulta bloqueada")
            .setMessage(cat)
            .setView(pin)
            .setPositiveButton("Liberar", null)
            .setNegativeButton("Cancelar", null)
            .create()
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (!AdultContentManager.matchesPin(this, pin.text?.toString()?.trim().orEmpty())) {
                Toast.makeText(this, "Código adulto incorreto", Toast.LENGTH_SHORT).show()
                pin.setText("")
                return@setOnClickListener
            }
            unlockedCats.add(cat)
            dialog.dismiss()
            onOk()
        }
    }

    override fun onDestroy() {
        clockHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
