/*
 * Keeps the servers released by a panel response in private preferences, tracks which one is
 * selected, and switches the app's live credentials between them. Panel JSON enters through
 * parseFromResponse. It is normalized, deduplicated and capped by saveAvailable or
 * syncAvailableFromPanel, and read back by getServers and getSelected. The credentials actually in
 * use are always read from UserDB, never from this list. activate and reconcilePanelSelection
 * apply a server: they release playback, stop the cache services, wipe catalog data on a
 * credential change, rewrite the iptv preferences and restart M3UCacheService with a new
 * generation and namespace.
 */
package com.vellenix.plus

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coordenador dos servidores liberados pelo painel.
 *
 * - O servidor selecionado e a sessao ativa sao persistidos.
 * - A troca de servidor limpa os diretorios e prefixos do servidor anterior.
 */
object MultiServerManager {
    /**
     * Preference file holding the saved list, the selection and the switch guard. clearAll wipes
     * only this file, not the iptv session file.
     */
    private const val PREFS = "multi_server"
    private const val KEY_LIST = "servers_json"
    private const val KEY_SELECTED = "selected_key"
    private const val KEY_UPDATED = "updated_at"
    /**
     * Epoch millis until which isServerSwitchSettling reports true. A missing value reads as 0,
     * which means no guard.
     */
    private const val KEY_SWITCH_GUARD_UNTIL = "switch_guard_until"
    /**
     * Written by selectForRelogin and removed by finishServerSwitchGuard; nothing in this object
     * reads it back.
     */
    private const val KEY_SWITCH_TARGET = "switch_target_key"

    /**
     * One server entry. key identifies it within the saved list, while the dns, username and
     * password triple decides matching and deduplication.
     */
    data class ServerProfile(
        val key: String,
        val name: String,
        val dns: String,
        val username: String,
        val password: String,
        val primary: Boolean = false,
        val updatedAt: Long = 0L
    ) {
        /**
         * All three fields must be non-blank, so a value made only of spaces counts as missing.
         */
        fun isComplete(): Boolean = dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()

        /**
         * Hosts are compared through XtreamEndpoint.sameAccountBase, while username and password
         * must match exactly, case included. key, name and primary are ignored, so entries with
         * different keys can still match.
         */
        fun sameCredentials(other: ServerProfile?): Boolean {
            return other != null &&
                XtreamEndpoint.sameAccountBase(dns, other.dns) &&
                username == other.username &&
                password == other.password
        }

        /**
         * The first 20 hex characters of a SHA-256 over the normalized dns, username and password
         * joined by '|'. saveAvailable uses it to deduplicate and namespaceFor uses it to build
         * names, so changing any credential gives a new namespace.
         */
        fun fingerprint(): String {
            return sha256(normalizeDns(dns) + "|" + username + "|" + password).take(20)
        }
    }

    /**
     * Returned by activate. changed and dnsChanged are both false when the credentials matched and
     * no refresh was forced.
     */
    data class ApplyResult(
        val changed: Boolean,
        val dnsChanged: Boolean,
        val server: ServerProfile
    )

    /**
     * Returns an empty list for null input. Results keep insertion order from the LinkedHashMap
     * and are capped at 12.
     */
    fun parseFromResponse(json: JSONObject?): List<ServerProfile> {
        if (json == null) return emptyList()
        val out = LinkedHashMap<String, ServerProfile>()
        /**
         * A single counter is shared by every addServer call, so default names keep counting
         * across all containers.
         */
        val sequence = Ref.IntRef()
        val queue = ArrayList<JSONObject>()
        /**
         * Fills queue with the root first, then its nested wrapper objects in depth-first order.
         */
        collectObjects(HashSet(), queue, json)

        for (obj in queue) {
            for (name in arrayOf(
                "servers", "server_list", "servers_list", "multi_servers", "multiservers",
                "servidores", "lista_servidores", "xtream_servers", "accounts", "servers_json"
            )) {
                // defaultPrimary is true only while nothing has been parsed, so only the first
                // server found can default to primary. Every matching field in every queued object
                // is parsed into the same map.
                if (obj.has(name)) parseContainer(out, sequence, obj.opt(name), out.isEmpty())
            }
        }

        // Sem lista: as credenciais do proprio payload viram o servidor principal.
        if (out.isEmpty()) {
            // Each queued object contributes its own credentials. Objects missing any of them are
            // dropped by addServer's completeness check.
            for (obj in queue) {
                val fallback = JSONObject().apply {
                    put("dns", firstString(obj, "dns_selected", "dns", "host", "url"))
                    put("username", firstString(obj, "username", "user", "usuario", "login"))
                    put("password", firstString(obj, "password", "pass", "senha"))
                    put("name", firstString(obj, "server_name", "name", "nome").ifBlank { "Servidor principal" })
                    put("primary", true)
                }
                // The explicit primary flag above is read back by firstBoolean, so it decides
                // primary here rather than defaultPrimary.
                addServer(out, sequence, fallback, defaultPrimary = true)
            }
        }
        /**
         * saveAvailable applies the same 12-entry cap again after normalizing.
         */
        return out.values.toList().take(12)
    }

    /**
     * Normalizes each profile, drops incomplete ones, keeps the first of each fingerprint and caps
     * the result at 12. If nothing survives, storage is left untouched and the already saved list
     * is returned.
     */
    fun saveAvailable(context: Context, servers: List<ServerProfile>): List<ServerProfile> {
        val list = servers
            .mapNotNull { normalizeProfile(it) }
            .distinctBy { it.fingerprint() }
            .take(12)
        if (list.isEmpty()) return getServers(context)

        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previousSelected = prefs.getString(KEY_SELECTED, "").orEmpty()
        val active = currentCredentials(context)
        // Selection priority: keep the previous key if it survived, else the entry matching
        // UserDB's credentials, else the first primary, else the first entry. For example, if the
        // old key was removed and UserDB matches the third entry, the third entry becomes
        // selected.
        val selected = list.firstOrNull { it.key == previousSelected }
            ?: list.firstOrNull { it.sameCredentials(active) }
            ?: list.firstOrNull { it.primary }
            ?: list.first()

        // The list and the selection are written in one edit, so the stored selection refers to
        // this list.
        prefs.edit()
            .putString(KEY_LIST, toJson(list).toString())
            .putString(KEY_SELECTED, selected.key)
            .putLong(KEY_UPDATED, System.currentTimeMillis())
            .apply()
        return list
    }

    /**
     * Entries that fail normalization are skipped. A parse error keeps whatever entries were read
     * before the exception.
     */
    fun getServers(context: Context): List<ServerProfile> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_LIST, "[]").orEmpty()
        val out = ArrayList<ServerProfile>()
        try {
            // ifBlank covers a stored value that is an empty string.
            val array = JSONArray(raw.ifBlank { "[]" })
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val profile = ServerProfile(
                    key = obj.optString("key"),
                    name = obj.optString("name").ifBlank { "Servidor ${i + 1}" },
                    dns = obj.optString("dns"),
                    username = obj.optString("username"),
                    password = obj.optString("password"),
                    primary = obj.optBoolean("primary", i == 0),
                    updatedAt = obj.optLong("updated_at", 0L)
                )
                normalizeProfile(profile)?.let { out.add(it) }
            }
        } catch (_: Exception) {
        }
        if (out.isNotEmpty()) return out

        // When nothing usable is stored, UserDB's credentials become a single primary entry. The
        // result is empty when UserDB lacks complete credentials.
        val active = currentCredentials(context)
        return if (active != null) listOf(active.copy(name = "Servidor principal", primary = true)) else emptyList()
    }

    /**
     * Uses the same priority chain as saveAvailable but only reads; the resolved choice is never
     * written back.
     */
    fun getSelected(context: Context): ServerProfile? {
        val servers = getServers(context)
        if (servers.isEmpty()) return null
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val selectedKey = prefs.getString(KEY_SELECTED, "").orEmpty()
        return servers.firstOrNull { it.key == selectedKey }
            ?: servers.firstOrNull { it.sameCredentials(currentCredentials(context)) }
            ?: servers.firstOrNull { it.primary }
            ?: servers.first()
    }

    /** Servidor salvo que possui as credenciais ativas. */
    fun getActive(context: Context): ServerProfile? {
        // Returns null when UserDB lacks complete credentials or no saved server matches them.
        // Unlike getSelected, it has no fallback.
        val active = currentCredentials(context.applicationContext) ?: return null
        return getServers(context).firstOrNull { it.sameCredentials(active) }
    }

    fun isCurrentlyActive(context: Context, server: ServerProfile): Boolean {
        return server.sameCredentials(currentCredentials(context.applicationContext))
    }

    fun selectedName(context: Context): String {
        // Prefers the server actually in use over the stored selection, then a fixed default
        // label.
        return getActive(context)?.name ?: getSelected(context)?.name ?: "Servidor principal"
    }

    /**
     * Marca o servidor como selecionado e alvo da troca, garantindo que esteja na
     * lista salva, e ativa a protecao de troca por 180 segundos.
     */
    fun selectForRelogin(context: Context, server: ServerProfile): Boolean {
        // Incomplete profiles are refused before anything is stored.
        if (!server.isComplete()) return false
        val app = context.applicationContext
        val known = getServers(app)
        // A server not yet known by key or credentials is appended and the list is resaved through
        // saveAvailable, which applies the same normalization, dedup and cap. The write below then
        // replaces whatever selection saveAvailable chose.
        if (known.none { it.key == server.key || it.sameCredentials(server) }) {
            saveAvailable(app, known + server)
        }
        // The guard ends 180 000 ms, or 180 s, after this call.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SELECTED, server.key)
            .putString(KEY_SWITCH_TARGET, server.key)
            .putLong(KEY_SWITCH_GUARD_UNTIL, System.currentTimeMillis() + 180_000L)
            .putLong(KEY_UPDATED, System.currentTimeMillis())
            .apply()
        return true
    }

    /**
     * The srv_ prefix matches the filesDir entries that clearCatalogData deletes.
     */
    fun namespaceFor(server: ServerProfile): String = "srv_${server.fingerprint()}"

    /** Indica se a protecao de troca de servidor ainda esta ativa. */
    fun isServerSwitchSettling(context: Context): Boolean {
        // A missing key reads as 0, which is always in the past.
        val until = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_SWITCH_GUARD_UNTIL, 0L)
        return until > System.currentTimeMillis()
    }

    /**
     * The duration is raised to at least 15 000 ms; for example, 5 000 becomes 15 000. The new
     * deadline replaces any existing one instead of adding to it.
     */
    fun extendServerSwitchGuard(context: Context, durationMs: Long = 180_000L) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SWITCH_GUARD_UNTIL, System.currentTimeMillis() + durationMs.coerceAtLeast(15_000L))
            .apply()
    }

    /**
     * Removes both the deadline and the target, so isServerSwitchSettling turns false immediately.
     */
    fun finishServerSwitchGuard(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SWITCH_GUARD_UNTIL)
            .remove(KEY_SWITCH_TARGET)
            .apply()
    }

    /**
     * Returns whether the current session may stay, meaning the panel still lists UserDB's
     * credentials. An empty list stores nothing and only reports whether any credentials exist.
     * The guard is finished only when the active credentials remain allowed; otherwise it keeps
     * running until its deadline.
     */
    fun syncAvailableFromPanel(context: Context, servers: List<ServerProfile>): Boolean {
        val app = context.applicationContext
        val list = servers
            .mapNotNull { normalizeProfile(it) }
            .distinctBy { it.fingerprint() }
            .take(12)
        if (list.isEmpty()) return currentCredentials(app) != null

        val activeBeforeSync = currentCredentials(app)
        saveAvailable(app, list)
        val activeStillAllowed = activeBeforeSync != null && list.any { it.sameCredentials(activeBeforeSync) }
        if (activeStillAllowed) finishServerSwitchGuard(app)
        return activeStillAllowed
    }

    /**
     * Checks the given list as is, without normalizeProfile, skipping incomplete entries. Returns
     * false when UserDB has no complete credentials.
     */
    fun activeCredentialsAreAllowed(context: Context, servers: List<ServerProfile>): Boolean {
        val active = currentCredentials(context.applicationContext) ?: return false
        return servers.asSequence().filter { it.isComplete() }.any { it.sameCredentials(active) }
    }

    /** Seleciona o servidor salvo que corresponde as credenciais informadas. */
    fun markActiveSession(context: Context, dns: String, username: String, password: String): ServerProfile? {
        // The inputs go through XtreamEndpoint.resolve so they compare like the normalized saved
        // entries. When no saved server matches, nothing is written and null is returned.
        val credentials = XtreamEndpoint.resolve(dns, username, password)
        // An empty key and name are enough because sameCredentials ignores both.
        val active = ServerProfile("", "", credentials.baseUrl, credentials.username, credentials.password)
        val selected = getServers(context).firstOrNull { it.sameCredentials(active) } ?: return null
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SELECTED, selected.key)
            .putLong(KEY_UPDATED, System.currentTimeMillis())
            .apply()
        return selected
    }

    /** Encerra reproducao e servicos em execucao e limpa o catalogo antes do novo login. */
    fun clearForServerRelogin(context: Context) {
        // Performs the same teardown as a credential change in activate, but without writing a new
        // session. Playback and the resolver cache are released and the services are asked to stop
        // before their data is deleted.
        val app = context.applicationContext
        releasePlaybackRuntime()
        DnsAppResolver.clearCache()
        // A failure in stopService is ignored so the wipe always runs.
        try { app.stopService(Intent(app, M3UCacheService::class.java)) } catch (_: Exception) {}
        try { app.stopService(Intent(app, M3UIndexForegroundService::class.java)) } catch (_: Exception) {}
        clearCatalogData(app)
    }

    fun credentialsSignature(context: Context): String {
        return credentialsSignature(getServers(context))
    }

    /**
     * Builds an order-independent hash of the complete servers. Each server is encoded as
     * length-prefixed fields, duplicates are removed, and the lines are sorted and joined. The
     * length prefixes keep values containing '|' from matching a different split. Returns an empty
     * string when no server is complete.
     */
    fun credentialsSignature(servers: List<ServerProfile>): String {
        val source = servers
            .asSequence()
            .filter { it.isComplete() }
            .map {
                val dns = normalizeDns(it.dns).trimEnd('/').lowercase(Locale.US)
                val user = it.username.trim()
                val password = it.password
                "${dns.utf8Size()}:$dns|${user.utf8Size()}:$user|${password.utf8Size()}:$password"
            }
            .distinct()
            .sorted()
            .joinToString("\n")
        return if (source.isBlank()) "" else sha256(source)
    }

    /**
     * Counts bytes rather than characters, so 'ã' counts as 2.
     */
    private fun String.utf8Size(): Int = toByteArray(Charsets.UTF_8).size

    /**
     * Applies a server as the live session. The selection is always stored; everything else runs
     * only when the credentials differ or forceRefresh is set. Catalog data is wiped only on a
     * credential change, so a forced refresh of the same account keeps its data but still gets a
     * new generation and a cache restart.
     */
    fun activate(context: Context, server: ServerProfile, forceRefresh: Boolean): ApplyResult {
        val app = context.applicationContext
        val old = currentCredentials(app)
        val credentialsChanged = !server.sameCredentials(old)
        // True when there were no previous credentials. Hosts are compared after normalization.
        // The early return below reports false regardless of this value.
        val dnsChanged = old == null || normalizeDns(old.dns) != normalizeDns(server.dns)

        if (credentialsChanged || forceRefresh) {
            releasePlaybackRuntime()
            DnsAppResolver.clearCache()
        }
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_SELECTED, server.key)
            .apply()
        if (!credentialsChanged && !forceRefresh) {
            return ApplyResult(changed = false, dnsChanged = false, server = server)
        }

        try { app.stopService(Intent(app, M3UCacheService::class.java)) } catch (_: Exception) {}
        try { app.stopService(Intent(app, M3UIndexForegroundService::class.java)) } catch (_: Exception) {}

        val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        // Increments on every applied switch and travels to M3UCacheService along with the
        // namespace; for example, a stored 4 becomes 5.
        val generation = prefs.getLong("server_generation", 0L) + 1L
        val namespace = namespaceFor(server)

        if (credentialsChanged) {
            clearCatalogData(app)
        }

        // Account fields besides the credentials are carried over from UserDB. When UserDB has no
        // mac, UserDB is not rewritten, so currentCredentials keeps returning the previous
        // account.
        var info: Map<String, String>? = null
        try { info = UserDB.getInstance(app).get() } catch (_: Exception) {}
        val mac = info?.get("mac").orEmpty()
        val whatsapp = info?.get("whatsapp").orEmpty()
        val vencimento = info?.get("vencimento").orEmpty()
        val cliente = info?.get("nome_cliente").orEmpty()
        if (mac.isNotBlank()) {
            UserDB.getInstance(app).salvar(mac, server.dns, server.username, server.password, vencimento, cliente, whatsapp)
        }
        // Holds only this server's dns, as a one-element JSON array.
        val dnsList = JSONArray().put(server.dns).toString()

        try {
            // A failure in saveSession is ignored, and the iptv preferences below are still
            // written.
            AuthSessionManager.saveSession(
                app,
                server.dns,
                server.username,
                server.password,
                dnsList,
                cliente,
                whatsapp,
                vencimento
            )
        } catch (_: Exception) {}

        // Points the iptv preferences at the new server and resets the same download flags that
        // clearCatalogData resets, so they are reset even when only forceRefresh led here.
        prefs.edit()
            .putString("host", server.dns)
            .putString("user", server.username)
            .putString("pass", server.password)
            .putString("dns_list", dnsList)
            .putString("active_server_key", server.key)
            .putString("active_server_name", server.name)
            .putString("active_server_namespace", namespace)
            .putLong("server_generation", generation)
            .putString("device_hash", md5(mac + "|" + server.dns + "|" + server.username + "|" + server.password))
            .putBoolean("cache_pronto", false)
            .putBoolean("download_running", false)
            .putBoolean("force_reload_home", true)
            .putInt("download_percent", 0)
            .putString("download_phase", "server_switch")
            .remove("download_error")
            .apply()

        if (forceRefresh || credentialsChanged) {
            try {
                // The extras give the service the new credentials, generation and namespace
                // directly.
                M3UCacheService.requestStart(app, true) { intent ->
                    intent.putExtra("saved_dns", server.dns)
                    intent.putExtra("saved_user", server.username)
                    intent.putExtra("saved_pass", server.password)
                    intent.putExtra("server_generation", generation)
                    intent.putExtra("server_namespace", namespace)
                }
            } catch (_: Exception) {}
        }
        return ApplyResult(changed = credentialsChanged, dnsChanged = dnsChanged, server = server)
    }

    /**
     * Saves the panel list and resolves the selection. If the selection differs from UserDB's
     * credentials, it is activated with a forced refresh. Otherwise only the iptv pointers are
     * refreshed, with no new generation and no wipe.
     */
    fun reconcilePanelSelection(context: Context, servers: List<ServerProfile>): ServerProfile? {
        val saved = saveAvailable(context, servers)
        // saveAvailable returns the stored list when its input is empty, so this is empty only
        // when nothing is stored either.
        if (saved.isEmpty()) return null
        val selected = getSelected(context) ?: return null
        if (!selected.sameCredentials(currentCredentials(context))) {
            activate(context, selected, forceRefresh = true)
        } else {
            // The credentials are unchanged, so host, user and pass are rewritten with the saved
            // values, and key, name and namespace are updated. Services and caches keep running.
            val namespace = namespaceFor(selected)
            context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE).edit()
                .putString("host", selected.dns)
                .putString("user", selected.username)
                .putString("pass", selected.password)
                .putString("active_server_key", selected.key)
                .putString("active_server_name", selected.name)
                .putString("active_server_namespace", namespace)
                .apply()
        }
        return selected
    }

    fun clearAll(context: Context) {
        // Clears only the multi_server file; the iptv session and UserDB are left as they are.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Reads the credentials from UserDB and normalizes the dns; any failure or blank field gives
     * null. The key is the first 24 hex characters of a SHA-256 over dns|user, the same formula
     * addServer uses for keyless entries.
     */
    private fun currentCredentials(context: Context): ServerProfile? {
        val info = try { UserDB.getInstance(context.applicationContext).get() } catch (_: Exception) { null } ?: return null
        val dns = normalizeDns(info["dns"].orEmpty())
        val user = info["username"].orEmpty()
        val password = info["password"].orEmpty()
        if (dns.isBlank() || user.isBlank() || password.isBlank()) return null
        return ServerProfile(sha256(dns + "|" + user).take(24), "Servidor atual", dns, user, password)
    }

    /**
     * Removes every catalog trace: the cache keys in iptv, the cache_ and srv_ entries and
     * m3u_cache in filesDir, the catalog cache directory, the listed tables and three preference
     * files. Each step has its own try, so one failure does not stop the rest.
     */
    private fun clearCatalogData(context: Context) {
        val prefs = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("cache_pronto", false)
            .putBoolean("download_running", false)
            .putBoolean("arquivos_prontos", false)
            .putInt("download_percent", 0)
            .putString("download_phase", "server_switch")
            .remove("cache_live_json").remove("cache_vod_json").remove("cache_series_json")
            .remove("cache_live_cat").remove("cache_vod_cat").remove("cache_series_cat")
            .remove("cache_live_path").remove("cache_vod_path").remove("cache_series_path")
            .remove("cache_live_cat_path").remove("cache_vod_cat_path").remove("cache_series_cat_path")
            .remove("cache_live_size").remove("cache_vod_size").remove("cache_series_size")
            .remove("cache_live_cat_size").remove("cache_vod_cat_size").remove("cache_series_cat_size")
            .remove("last_cache_update").remove("last_auto_update_success").remove("last_auto_update_day")
            .apply()

        try {
            context.filesDir.listFiles()?.filter {
                // The srv_ match removes the namespace entries of every server, not only the
                // previous one.
                it.name.startsWith("cache_") || it.name.startsWith("srv_")
            }?.forEach { deleteRecursively(it) }
            deleteRecursively(File(context.filesDir, "m3u_cache"))
        } catch (_: Exception) {}
        try {
            deleteRecursively(File(context.cacheDir, "catalog"))
            // The directory is recreated empty so later writers find it in place.
            File(context.cacheDir, "catalog").mkdirs()
        } catch (_: Exception) {}
        try {
            val db = IPTVDb.getInstance(context).writableDatabase
            // All deletes run in one transaction. A failing table is skipped by its inner catch,
            // and the others still commit.
            db.beginTransaction()
            try {
                for (table in arrayOf(
                    "live", "movies", "series", "episodes", "epg",
                    "live_categories_order", "movie_categories_order", "series_categories_order",
                    "movie_category_counts", "series_category_counts",
                    "movie_catalog_index", "series_catalog_index",
                    "favorites", "continue_watching", "episodes_watched"
                )) {
                    try { db.delete(table, null, null) } catch (_: Exception) {}
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (_: Exception) {}
        try { context.getSharedPreferences("home_cache", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { context.getSharedPreferences("live_prefs", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
        try { context.getSharedPreferences("continue_sync_state", Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) {}
    }

    private fun releasePlaybackRuntime() {
        // Each release is wrapped separately, so a failure in one still lets the others run.
        runCatching { SharedPlayerManager.release() }
        runCatching { PreloadedPlayerStore.release() }
        runCatching { PlayerWarmupManager.release() }
    }

    /**
     * The field names here mirror the ones getServers reads back.
     */
    private fun toJson(list: List<ServerProfile>): JSONArray {
        val array = JSONArray()
        for (server in list) {
            array.put(JSONObject().apply {
                put("key", server.key)
                put("name", server.name)
                put("dns", server.dns)
                put("username", server.username)
                put("password", server.password)
                put("primary", server.primary)
                put("updated_at", server.updatedAt)
            })
        }
        return array
    }

    /**
     * Walks a fixed set of wrapper fields depth-first, including fields that hold JSON text. Depth
     * 0 is the root and anything deeper than 4 is ignored. seen skips an object instance that was
     * already visited.
     */
    private fun collectObjects(seen: HashSet<Int>, out: ArrayList<JSONObject>, obj: JSONObject?, depth: Int = 0) {
        if (obj == null || depth > 4) return
        val identity = System.identityHashCode(obj)
        if (!seen.add(identity)) return
        out.add(obj)
        for (name in arrayOf("data", "result", "user", "usuario", "account", "payload", "response")) {
            when (val value = obj.opt(name)) {
                is JSONObject -> collectObjects(seen, out, value, depth + 1)
                is String -> collectObjects(seen, out, parseJsonValue(value) as? JSONObject, depth + 1)
            }
        }
    }

    /**
     * Accepts arrays, objects under any keys, or strings holding JSON. In an array, only index 0
     * can inherit defaultPrimary. In an object, every object, array or string child is tried
     * first, and only if none yields a server is the object itself parsed as a server.
     */
    private fun parseContainer(out: LinkedHashMap<String, ServerProfile>, sequence: Ref.IntRef, raw: Any?, defaultPrimary: Boolean) {
        when (raw) {
            is JSONArray -> {
                for (i in 0 until raw.length()) {
                    val value = raw.opt(i)
                    when (value) {
                        is JSONObject -> addServer(out, sequence, value, defaultPrimary && i == 0)
                        is String -> parseJsonValue(value)?.let { parseContainer(out, sequence, it, defaultPrimary && i == 0) }
                    }
                }
            }
            is JSONObject -> {
                var childFound = false
                val keys = raw.keys()
                while (keys.hasNext()) {
                    val value = raw.opt(keys.next())
                    if (value is JSONObject || value is JSONArray || value is String) {
                        val sizeBefore = out.size
                        // Once any server exists, later children can no longer default to primary.
                        parseContainer(out, sequence, value, defaultPrimary && out.isEmpty())
                        if (out.size > sizeBefore) childFound = true
                    }
                }
                // Sem servidores nos filhos: o proprio objeto e tratado como servidor.
                if (!childFound) addServer(out, sequence, raw, defaultPrimary && out.isEmpty())
            }
            is String -> parseJsonValue(raw)?.let { parseContainer(out, sequence, it, defaultPrimary) }
        }
    }

    /**
     * Reads the credentials under several aliases, resolves them through XtreamEndpoint and drops
     * incomplete results. The key comes from the first present id-like field, otherwise from a
     * hash of dns|user.
     */
    private fun addServer(out: LinkedHashMap<String, ServerProfile>, sequence: Ref.IntRef, obj: JSONObject, defaultPrimary: Boolean) {
        val connection = XtreamEndpoint.resolve(
            firstString(obj, "dns", "host", "url", "server", "server_url", "base_url"),
            firstString(obj, "username", "user", "usuario", "login"),
            firstString(obj, "password", "pass", "senha")
        )
        val dns = connection.baseUrl
        val user = connection.username
        val pass = connection.password
        if (!connection.isComplete) return
        var key = firstString(obj, "key", "server_key", "uuid", "id").trim()
        if (key.isBlank()) key = sha256("$dns|$user").take(24)
        // Chave repetida com outras credenciais recebe sufixo para nao sobrescrever.
        val existing = out[key]
        // Example: two entries both with id 1 but different users. The second one is stored under
        // 1_ followed by 8 hex characters of its hash. The same credentials under the same key
        // replace the earlier entry.
        if (existing != null && !existing.sameCredentials(ServerProfile(key, "", dns, user, pass))) {
            key = key + "_" + sha256("$dns|$user|$pass").take(8)
        }
        out[key] = ServerProfile(
            key = key,
            name = firstString(obj, "name", "server_name", "nome", "label", "title").trim().ifBlank { "Servidor ${sequence.element + 1}" },
            dns = dns,
            username = user,
            password = pass,
            primary = firstBoolean(obj, "primary", "is_primary", "principal", "default") ?: defaultPrimary,
            updatedAt = firstLong(obj, "updated_at", "updatedAt", "server_updated_at")
        )
        sequence.element++
    }

    private fun parseJsonValue(raw: String): Any? {
        // Trims the text and strips a leading byte-order mark. Only text starting with [ or { is
        // parsed; anything else, or malformed JSON, gives null.
        val value = raw.trim().removePrefix("\uFEFF")
        if (value.isBlank()) return null
        return try {
            when {
                value.startsWith("[") -> JSONArray(value)
                value.startsWith("{") -> JSONObject(value)
                else -> null
            }
        } catch (_: Exception) { null }
    }

    /**
     * Returns the first non-blank string, or a number or boolean as text; for example, id 42 gives
     * "42". Blank strings, nulls, objects and arrays fall through to the next alias, and an empty
     * string is returned when nothing matches.
     */
    private fun firstString(obj: JSONObject, vararg names: String): String {
        for (name in names) {
            if (!obj.has(name) || obj.isNull(name)) continue
            when (val value = obj.opt(name)) {
                is String -> if (value.isNotBlank()) return value
                is Number, is Boolean -> return value.toString()
            }
        }
        return ""
    }

    private fun firstBoolean(obj: JSONObject, vararg names: String): Boolean? {
        for (name in names) {
            if (!obj.has(name) || obj.isNull(name)) continue
            // Returns at the first present, non-null alias even when its value is unrecognized, so
            // later aliases are not consulted. Numbers count as true when nonzero after toInt, so
            // 0.5 reads as false.
            return when (val value = obj.opt(name)) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> when (value.trim().lowercase(Locale.ROOT)) {
                    "1", "true", "sim", "yes", "on", "principal", "primary" -> true
                    "0", "false", "nao", "não", "no", "off" -> false
                    else -> null
                }
                else -> null
            }
        }
        return null
    }

    /**
     * Unlike firstBoolean, an unparseable string falls through to the next alias. Decimal values
     * are truncated by toLong, and 0 is returned when nothing parses.
     */
    private fun firstLong(obj: JSONObject, vararg names: String): Long {
        for (name in names) {
            if (!obj.has(name) || obj.isNull(name)) continue
            when (val value = obj.opt(name)) {
                is Number -> return value.toLong()
                is String -> value.trim().toLongOrNull()?.let { return it }
            }
        }
        return 0L
    }

    /**
     * Keeps key, name, primary and updatedAt and replaces the credentials with XtreamEndpoint's
     * resolved forms. Returns null when the resolved credentials are incomplete.
     */
    private fun normalizeProfile(server: ServerProfile): ServerProfile? {
        val connection = XtreamEndpoint.resolve(server.dns, server.username, server.password)
        if (!connection.isComplete) return null
        return server.copy(dns = connection.baseUrl, username = connection.username, password = connection.password)
    }

    private fun normalizeDns(value: String): String = XtreamEndpoint.normalizeBase(value)

    /**
     * Deletes children first so each directory is empty by the time it is deleted. Exceptions and
     * a false result from delete are both ignored.
     */
    private fun deleteRecursively(file: File) {
        try {
            if (file.isDirectory) file.listFiles()?.forEach { deleteRecursively(it) }
            file.delete()
        } catch (_: Exception) {}
    }

    private fun md5(value: String): String = digest("MD5", value)
    private fun sha256(value: String): String = digest("SHA-256", value)
    /**
     * Returns the digest as lowercase hex. If the algorithm is unavailable, it falls back to the
     * string's hashCode in hex, a much shorter value.
     */
    private fun digest(method: String, value: String): String {
        return try {
            MessageDigest.getInstance(method)
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            Integer.toHexString(value.hashCode())
        }
    }
}
