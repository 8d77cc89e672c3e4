/*
 * Shows the signed-in user's favourite movies and series in a poster grid. On each resume it
 * reloads them and checks the account's vencimento, both on a two-thread background pool. onCreate
 * builds the views and adapter and then sets uiReady, which onResume needs before it starts either
 * job. Both jobs hand their results back through mainHandler. The adapter reads the same favoritos
 * list that the main thread clears and refills, and destroyedFlag and accountGeneration let late
 * results be dropped once the screen is paused, finishing or destroyed.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.GridView
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.vellenix.plus.R
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class FavoritesActivity : Activity() {

    private lateinit var repo: IPTVRepo

    private lateinit var gridFavorites: GridView

    private lateinit var logoTop: ImageView
    private lateinit var btnPerfil: ImageView
    private lateinit var btnSearch: ImageView

    private lateinit var adapter: FavoritesPosterAdapter

    /**
     * Two threads let the vencimento check and the favourites load run side by side. After
     * onDestroy shuts the pool down, execute throws RejectedExecutionException, which both callers
     * catch and ignore.
     */
    private val exec = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    private val destroyedFlag = AtomicBoolean(false)
    /**
     * Bumped when a check starts, on pause and on destroy; a check's result is applied only if
     * this value still equals the one the check started with.
     */
    private val accountGeneration = AtomicInteger(0)
    /**
     * Stays false for guests, because onCreate returns before the views exist, so onResume never
     * touches the uninitialized lateinit fields.
     */
    private var uiReady = false

    private val favoritos = mutableListOf<FavoriteItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BaseUrl.init(this)
        // Guests get the locked screen and none of the setup below runs.
        if (GuestMode.isGuest(this)) {
            GuestMode.showPremiumLocked(this, true)
            return
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = Color.parseColor("#121212")
        window.navigationBarColor = Color.parseColor("#121212")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        setContentView(R.layout.mobile_activity_favorites)
        AppAccentManager.applyBlackBackground(this, R.id.mobile_rootFavorites)

        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(R.id.mobile_rootFavorites)
        ) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the root by the system bar insets so the content sits between the status and
            // navigation bars.
            v.setPadding(0, bars.top, 0, bars.bottom)
            insets
        }

        repo = IPTVRepo(this)

        gridFavorites = findViewById(R.id.mobile_gridFavorites)

        logoTop = findViewById(R.id.mobile_logoTop)
        btnPerfil = findViewById(R.id.mobile_btnPerfil)
        btnSearch = findViewById(R.id.mobile_btnSearch)
        PosterUi.configurePosterGrid(this, gridFavorites)

        AuthAssetLoader.loadLogo(this, logoTop, BaseUrl.apiImage("logo.png"), 72)

        btnPerfil.setOnClickListener {
            abrirTela(Intent(this, ConfigActivity::class.java))
        }
        btnSearch.setImageResource(R.drawable.mobile_ic_back)
        btnSearch.setOnClickListener { onBackPressed() }

        MobileBottomNav.bind(this, MobileBottomNav.Item.FAVORITES)
        AppAccentManager.styleBottomMenu(this, R.id.mobile_menuFavorites)
        AppAccentManager.styleTopActionButtons(this, R.id.mobile_btnSearch, R.id.mobile_btnPerfil)

        // Any tipo other than "movie" opens the series screen, which receives only the name and
        // the poster.
        adapter = FavoritesPosterAdapter(this, favoritos) { item ->
            if (item.tipo == "movie") {
                abrirTela(Intent(this, MovieDetailsActivity::class.java).apply {
                    putExtra("title", item.nome)
                    putExtra("logo", item.logo)
                    putExtra("url", item.url)
                })
            } else {
                abrirTela(Intent(this, SeriesDetailsActivity::class.java).apply {
                    putExtra("serie", item.nome)
                    putExtra("poster", item.logo)
                })
            }
        }
        gridFavorites.adapter = adapter

        uiReady = true
    }

    private fun abrirTela(intent: Intent) {
        GuestMode.openOrBlock(this, intent)
    }

    private fun configurarMenu() {
        MobileBottomNav.bind(this, MobileBottomNav.Item.FAVORITES)
    }

    private fun marcarMenuSelecionado(menuId: Int) {
        AppAccentManager.styleBottomMenu(this, menuId)
    }

    private fun verificarVencimento() {
        if (destroyedFlag.get() || isFinishing || isDestroyed) return
        // Example: a resume makes this 1, then a pause before the reply makes it 2, so the posted
        // result carrying 1 is ignored.
        val generation = accountGeneration.incrementAndGet()

        val rawMac = try {
            // A missing user row and a failing read both give an empty value, so no request is
            // made.
            UserDB(this).get()?.get("mac") ?: ""
        } catch (_: Exception) {
            ""
        }

        if (rawMac.isBlank()) return
        // Keeps only hex digits and upper-cases them, so "aa:bb-cc" becomes "AABBCC".
        val macLimpo = rawMac.replace("[^A-Fa-f0-9]".toRegex(), "").uppercase()

        try { exec.execute {
            try {
                val form = FormBody.Builder()
                    .add("mac", macLimpo)
                    .build()

                val req = Request.Builder()
                    .url(BaseUrl.login())
                    .post(form)
                    .build()

                AppHttp.client.newCall(req).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    val json = JSONObject(body)

                    // Any status other than "ok" ends the job without touching the UI.
                    if (json.optString("status") != "ok") return@execute

                    // A missing vencimento field is read as 0.
                    val vencimentoTimestamp = json.optLong("vencimento", 0L)

                    mainHandler.post {
                        // Skip results from a check started before a later pause/resume
                        if (destroyedFlag.get() || isFinishing || isDestroyed || generation != accountGeneration.get()) return@post
                        VencimentoHelper.verificar(this, vencimentoTimestamp)
                    }
                }
            } catch (e: Exception) {
            }
        } } catch (_: RejectedExecutionException) {
        }
    }

    private fun carregarFavoritos() {
        if (destroyedFlag.get() || isFinishing || isDestroyed) return
        try { exec.execute {
            try {
                // Both lists are read on the worker thread. Null name, logo or url fields become
                // empty strings, and series entries get no url.
                val movies = repo.listFavoriteMovies()
                val series = repo.listFavoriteSeries()

                val all = ArrayList<FavoriteItem>()

                for (m in movies) {
                    all.add(
                        FavoriteItem(
                            nome = m.nome ?: "",
                            logo = m.logo ?: "",
                            url = m.url ?: "",
                            tipo = "movie"
                        )
                    )
                }

                for (s in series) {
                    all.add(
                        FavoriteItem(
                            nome = s.nome ?: "",
                            logo = s.logo ?: "",
                            url = "",
                            tipo = "series"
                        )
                    )
                }

                // The list is only swapped on the main thread, because the adapter reads this same
                // favoritos object while the grid draws.
                mainHandler.post {
                    // The adapter check covers a job that finishes when setup never reached the
                    // adapter.
                    if (destroyedFlag.get() || isFinishing || isDestroyed || !::adapter.isInitialized) return@post

                    favoritos.clear()
                    favoritos.addAll(all)
                    adapter.notifyDataSetChanged()
                }

            } catch (_: Exception) {
            }
        } } catch (_: RejectedExecutionException) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Does nothing for guests and after destroy.
        if (destroyedFlag.get() || !uiReady) return

        MobileBottomNav.bind(this, MobileBottomNav.Item.FAVORITES)
        verificarVencimento()
        carregarFavoritos()
    }

    override fun onPause() {
        // Makes any vencimento check still in flight discard its result.
        accountGeneration.incrementAndGet()
        super.onPause()
    }

    override fun onDestroy() {
        destroyedFlag.set(true)
        uiReady = false
        accountGeneration.incrementAndGet()
        // Drops results already posted to the main thread but not yet run.
        mainHandler.removeCallbacksAndMessages(null)
        try { exec.shutdownNow() } catch (_: Throwable) {}
        // Detaching the adapter releases the grid's hold on it and, through it, on this activity.
        try { if (::gridFavorites.isInitialized) gridFavorites.adapter = null } catch (_: Throwable) {}
        super.onDestroy()
    }

}
