/*
 * Keeps a list of at most 12 server accounts (address, user name, password) for one client and
 * switches the app between them. parseFromResponse finds accounts in a panel JSON response by
 * walking nested wrapper objects and known list keys, and otherwise builds a single account from
 * loose credential fields. saveAvailable stores the list and a selected key, while getServers and
 * getSelected read them back and fall back to the credentials held in UserDB. activate copies the
 * chosen account into UserDB and the app preferences, clears catalog data when the credentials
 * change, bumps a generation counter and restarts the cache service. reconcilePanelSelection runs
 * save, select and activate in that order.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.content.Intent
import java.io.File
import java.security.MessageDigest
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gerencia múltiplos servidores/perfis do mesmo cliente quando o painel retorna
 * lista de servidores ou mais de um acesso. Mantém a compatibilidade total com
 * login antigo de 1 servidor: se não houver lista, ele cria um único servidor
 * a partir dos dados atuais.
 */
object MultiServerManager {
    /**
     * The same preference name is written both through mobileSharedPreferences and through the
     * standard Android SharedPreferences. KEY_LIST holds a JSON array of profiles, and
     * KEY_SELECTED holds the key of the chosen profile.
     */
    private const val PREFS = "multi_server"
    private const val KEY_LIST = "servers_json"
    private const val KEY_SELECTED = "selected_key"

    /**
     * key identifies a profile across saving and selection. When the source gives no key, it is
     * the first 24 characters of sha256("dns|username"), which is the same value
     * currentCredentials builds, so the two can match by key.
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
         * saveAvailable and getServers drop any profile that fails this check.
         */
        fun isComplete(): Boolean =
            dns.isNotBlank() && username.isNotBlank() && password.isNotBlank()

        /**
         * Only the three credentials are compared; key, name and primary are ignored. A null
         * argument always gives false, so a missing current account counts as different.
         */
        fun sameCredentials(other: ServerProfile?): Boolean =
            other != null &&
                dns.trimEnd(*charArrayOf()) == other.dns.trimEnd(*charArrayOf()) &&
                username == other.username &&
                password == other.password

        /**
         * The value covers all three credentials, so it both de-duplicates profiles in
         * saveAvailable and serves as the namespace that activate passes to the cache service.
         */
        fun fingerprint(): String =
            sha256("$dns|$username|$password").take(20)
    }

    /**
     * changed is true when the credentials differ from those in UserDB. dnsChanged is also true
     * when UserDB holds no complete account.
     */
    data class ApplyResult(
        val changed: Boolean,
        val dnsChanged: Boolean,
        val server: ServerProfile
    )

    fun parseFromResponse(json: JSONObject?): List<ServerProfile> {
        if (json == null) return emptyList()
        /**
         * The linked map keeps discovery order, so the final take(12) keeps the first 12 servers
         * found, and a repeated key overwrites in place.
         */
        val out = linkedMapOf<String, ServerProfile>()
        /**
         * The shared counter numbers default names ("Servidor N") across every container that is
         * parsed.
         */
        val count = Ref.IntRef()
        val candidates = ArrayList<JSONObject>()
        /**
         * candidates starts with the root object, followed by nested wrapper objects in
         * depth-first order.
         */
        collect(HashSet(), candidates, json)
        val keys = arrayOf(
            "servers", "server_list", "servers_list", "multi_servers", "multiservers",
            "servidores", "lista_servidores", "xtream_servers", "accounts", KEY_LIST
        )
        /**
         * The primary hint is passed only while nothing has been found yet, so only the first
         * server discovered can become primary by default.
         */
        candidates.forEach { candidate ->
            keys.forEach { key ->
                if (candidate.has(key)) parseContainer(out, count, candidate.opt(key), out.isEmpty())
            }
        }
        /**
         * No list key produced a server, so each candidate in turn is read as one flat account
         * with its own alias keys.
         */
        if (out.isEmpty()) {
            for (candidate in candidates) {
                val fallback = JSONObject()
                fallback.put("dns", firstString(candidate, "dns_selected", "dns", "host", "url"))
                fallback.put("username", firstString(candidate, "username", "user", "usuario", "login"))
                fallback.put("password", firstString(candidate, "password", "pass", "senha"))
                fallback.put("name", firstString(candidate, "server_name", "name", "nome").ifBlank { "Servidor principal" })
                fallback.put("primary", true)
                addServer(out, count, fallback, primaryHint = true)
                // The loop stops at the first candidate that yields a complete account, because
                // addServer ignores objects with a blank dns, user or password.
                if (out.isNotEmpty()) break
            }
        }
        return out.values
            .take(12)
            .toList()
    }

    fun saveAvailable(context: Context, servers: List<ServerProfile>): List<ServerProfile> {
        // Incomplete profiles are removed, duplicates by credentials are merged keeping the first,
        // and the list is capped at 12 before it is stored.
        val unique = servers
            .filter { it.isComplete() }
            .distinctBy { it.fingerprint() }
            .take(12)
        // Empty input never overwrites the stored list; the caller gets back what is already
        // saved, or the UserDB fallback.
        if (unique.isEmpty()) return getServers(context)
        val prefs = context.applicationContext.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val selectedKey = prefs.getString(KEY_SELECTED, "").orEmpty()
        val current = currentCredentials(context)
        // Selection priority: the previously selected key, then the profile matching the
        // credentials in UserDB, then the first flagged primary, then the first in the list.
        val selected = unique.firstOrNull { it.key == selectedKey }
            ?: unique.firstOrNull { it.sameCredentials(current) }
            ?: unique.firstOrNull { it.primary }
            ?: unique.first()

        val json = toJson(unique).toString()
        prefs.edit()
            .putString(KEY_LIST, json)
            .putString(KEY_SELECTED, selected.key)
            .apply()
        // Cópia também no SharedPreferences padrão do app.
        runCatching {
            // Any failure in this second write is swallowed, and the returned list does not depend
            // on it.
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_LIST, json)
                .putString(KEY_SELECTED, selected.key)
                .putLong("updated_at", System.currentTimeMillis())
                .apply()
        }
        return unique
    }

    fun getServers(context: Context): List<ServerProfile> {
        val prefs = context.applicationContext.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_LIST, "[]").orEmpty()
        // A corrupt stored value is read as an empty array, which leads to the UserDB fallback
        // below.
        val arr = try { JSONArray(raw.ifBlank { "[]" }) } catch (_: Exception) { JSONArray() }
        val servers = ArrayList<ServerProfile>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // A missing name becomes "Servidor N" by position, and a missing primary flag defaults
            // to true only for the first entry.
            val server = ServerProfile(
                key = obj.optString("key"),
                name = obj.optString("name").ifBlank { "Servidor ${i + 1}" },
                dns = normalizeDns(obj.optString("dns")),
                username = obj.optString("username"),
                password = obj.optString("password"),
                primary = obj.optBoolean("primary", i == 0),
                updatedAt = obj.optLong("updated_at", 0L)
            )
            if (server.isComplete()) servers.add(server)
        }
        if (servers.isNotEmpty()) return servers

        // With nothing stored, the single account from UserDB is returned. Its key follows the
        // same sha256 rule as parsed profiles, so a later save can match it.
        val current = currentCredentials(context) ?: return emptyList()
        return listOf(current.copy(primary = true, name = "Servidor principal"))
    }

    fun getSelected(context: Context): ServerProfile? {
        val servers = getServers(context)
        if (servers.isEmpty()) return null
        val selectedKey = context.applicationContext
            .mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED, "")
            .orEmpty()
        // This is the same priority chain as in saveAvailable. The credentials lambda reads UserDB
        // again for each profile it compares.
        return servers.firstOrNull { it.key == selectedKey }
            ?: servers.firstOrNull { it.sameCredentials(currentCredentials(context)) }
            ?: servers.firstOrNull { it.primary }
            ?: servers.first()
    }

    fun selectedName(context: Context): String = getSelected(context)?.name ?: "Servidor principal"

    fun activate(context: Context, server: ServerProfile, forceRefresh: Boolean = true): ApplyResult {
        val appContext = context.applicationContext
        val old = currentCredentials(appContext)
        val changed = !server.sameCredentials(old)
        val dnsChanged = old == null || normalizeDns(old.dns) != normalizeDns(server.dns)
        val prefs = appContext.mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The selection is stored before the early return, so choosing the already active server
        // still records it.
        prefs.edit().putString(KEY_SELECTED, server.key).apply()
        runCatching {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SELECTED, server.key)
                .apply()
        }
        // The method returns early only when the credentials are unchanged and no refresh was
        // requested.
        if (!changed && !forceRefresh) return ApplyResult(false, false, server)

        // Both cache services are stopped before the catalog is cleared and the preferences are
        // rewritten; a stop that throws is ignored.
        try {
            appContext.stopService(Intent(appContext, M3UCacheService::class.java))
        } catch (_: Exception) {}
        try {
            appContext.stopService(Intent(appContext, M3UIndexForegroundService::class.java))
        } catch (_: Exception) {}

        val appPrefs = appContext.mobileSharedPreferences("", Context.MODE_PRIVATE)
        // The counter is read and incremented here, for example 3 becomes 4. It is saved below and
        // sent with the namespace in the cache service start intent.
        val generation = appPrefs.getLong("server_generation", 0L) + 1L
        val namespace = "" + server.fingerprint()

        // Catalog data is wiped only when the credentials change. A forced refresh of the same
        // account keeps the data but still resets the readiness flags below.
        if (changed) {
            clearCatalogData(appContext)
        }

        // Atualiza o UserDB com o novo servidor, mantendo os dados do cliente.
        val userData = try { UserDB(appContext).get() } catch (_: Exception) { null }
        val mac = userData?.get("mac").orEmpty()
        val vencimento = userData?.get("vencimento").orEmpty()
        val nomeCliente = userData?.get("nome_cliente").orEmpty()
        val whatsapp = userData?.get("whatsapp").orEmpty()
        // UserDB is rewritten only when it already holds a mac. The other client fields are
        // carried over unchanged.
        if (mac.isNotBlank()) {
            UserDB(appContext).salvar(
                mac,
                server.dns,
                server.username,
                server.password,
                vencimento,
                nomeCliente,
                whatsapp
            )
        }

        // The readiness and download flags are reset and force_reload_home is set, so the cache is
        // treated as not ready until the service rebuilds it.
        appPrefs.edit()
            .putString("host", server.dns)
            .putString("user", server.username)
            .putString("pass", server.password)
            .putString("dns_list", JSONArray().put(server.dns).toString())
            .putString("active_server_key", server.key)
            .putString("active_server_name", server.name)
            .putString("active_server_namespace", namespace)
            .putLong("server_generation", generation)
            .putString("device_hash", md5("$mac|${server.dns}|${server.username}|${server.password}"))
            .putBoolean("cache_pronto", false)
            .putBoolean("arquivos_prontos", false)
            .putBoolean("download_running", false)
            .putBoolean("force_reload_home", true)
            .putInt("download_percent", 0)
            .putString("download_phase", "server_switch")
            .remove("download_error")
            .apply()

        if (changed || forceRefresh) {
            M3UCacheService.requestStart(appContext, true) { intent ->
                intent.putExtra("server_generation", generation)
                intent.putExtra("server_namespace", namespace)
            }
        }
        return ApplyResult(changed, dnsChanged, server)
    }

    fun reconcilePanelSelection(context: Context, servers: List<ServerProfile>): ServerProfile? {
        val saved = saveAvailable(context, servers)
        // This is empty only when the input had no complete profile and nothing is stored or
        // present in UserDB.
        if (saved.isEmpty()) return null
        val selected = getSelected(context) ?: return null
        val old = currentCredentials(context)
        // A selection that differs from UserDB gets a full activate. Otherwise only the identity
        // preferences are refreshed, without clearing the catalog or restarting the service.
        if (!selected.sameCredentials(old)) {
            activate(context, selected, forceRefresh = true)
        } else {
            val namespace = "" + selected.fingerprint()
            val appPrefs = context.applicationContext.mobileSharedPreferences("", Context.MODE_PRIVATE)
            appPrefs.edit()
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

    /**
     * Only the store opened through mobileSharedPreferences is cleared; the copy in the standard
     * SharedPreferences stays.
     */
    fun clearAll(context: Context) {
        context.applicationContext
            .mobileSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    // Coleta o objeto raiz e os objetos aninhados (até 4 níveis), sem repetir instâncias.
    private fun collect(
        seen: HashSet<Int>,
        out: ArrayList<JSONObject>,
        obj: JSONObject?,
        depth: Int = 0
    ) {
        if (obj == null || depth > 4) return
        // Objects are tracked by identity hash, so an instance reachable through several keys is
        // added once. The depth check allows the root plus four nested levels.
        if (!seen.add(System.identityHashCode(obj))) return
        out.add(obj)
        val keys = arrayOf("data", "result", "user", "usuario", "account", "payload", "response")
        keys.forEach { key ->
            when (val child = obj.opt(key)) {
                is JSONObject -> collect(seen, out, child, depth + 1)
                is String -> {
                    // A string child is followed only when it parses to a JSON object.
                    val parsed = parseJsonValue(child) as? JSONObject
                    if (parsed != null) collect(seen, out, parsed, depth + 1)
                }
            }
        }
    }

    /**
     * The method walks a value of any shape and adds every account object it finds to out.
     */
    private fun parseContainer(
        out: LinkedHashMap<String, ServerProfile>,
        count: Ref.IntRef,
        value: Any?,
        primaryHint: Boolean = true
    ) {
        when (value) {
            is JSONArray -> {
                for (i in 0 until value.length()) {
                    val item = value.opt(i)
                    when (item) {
                        is JSONObject -> addServer(out, count, item, primaryHint && i == 0)
                        is String -> {
                            val parsed = parseJsonValue(item)
                            if (parsed != null) parseContainer(out, count, parsed, primaryHint && i == 0)
                        }
                    }
                }
            }
            is JSONObject -> {
                // For an object, each child is tried first. Example:
                // {"a":{"dns":"x","user":"u","pass":"p"}} recurses into a, whose string children
                // yield nothing, so a itself is added, and the outer object is not added because a
                // produced a server.
                val names = value.keys()
                var found = false
                while (names.hasNext()) {
                    val child = value.opt(names.next())
                    if (child is JSONObject || child is JSONArray || child is String) {
                        val before = out.size
                        parseContainer(out, count, child, primaryHint && out.isEmpty())
                        if (out.size > before) found = true
                    }
                }
                if (!found) addServer(out, count, value, primaryHint && out.isEmpty())
            }
            is String -> {
                val parsed = parseJsonValue(value)
                // A string that holds serialized JSON is parsed and then handled like the parsed
                // value.
                if (parsed != null) parseContainer(out, count, parsed, primaryHint)
            }
        }
    }

    private fun addServer(
        out: LinkedHashMap<String, ServerProfile>,
        count: Ref.IntRef,
        obj: JSONObject,
        primaryHint: Boolean = false
    ) {
        val dns = normalizeDns(firstString(obj, "dns", "host", "url", "server", "server_url", "base_url"))
        val user = firstString(obj, "username", "user", "usuario", "login").trim()
        val pass = firstString(obj, "password", "pass", "senha")
        // An object missing any of the three credentials is skipped silently and does not advance
        // the counter.
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) return
        var key = firstString(obj, "key", "server_key", "uuid", "").trim()
        // Without an explicit key, the profile is keyed by address and user only.
        if (key.isBlank()) key = sha256("$dns|$user").take(24)
        val existing = out[key]
        // If a key already exists with different credentials, a suffix of 8 characters from the
        // full credential hash keeps both. The same credentials under the same key overwrite the
        // earlier entry.
        if (existing != null && !existing.sameCredentials(ServerProfile(key, "", dns, user, pass))) {
            key = "${key}_${sha256("$dns|$user|$pass").take(8)}"
        }
        // An explicit flag in the object wins over the positional hint.
        val primary = firstBoolean(obj, "primary", "is_primary", "principal", "default") ?: primaryHint
        out[key] = ServerProfile(
            key = key,
            name = firstString(obj, "name", "server_name", "nome", "label", "title")
                .trim()
                .ifBlank { "Servidor ${count.element + 1}" },
            dns = dns,
            username = user,
            password = pass,
            primary = primary,
            updatedAt = firstLong(obj, "updated_at", "updatedAt", "server_updated_at")
        )
        // The counter also advances when an entry was overwritten, so default numbering can skip
        // values.
        count.element++
    }

    private fun currentCredentials(context: Context): ServerProfile? {
        // Any UserDB error or missing record yields null, which callers treat as no current
        // account.
        val user = try { UserDB(context.applicationContext).get() } catch (_: Exception) { null } ?: return null
        val dns = normalizeDns(user["dns"].orEmpty())
        val username = user["username"].orEmpty()
        val password = user["password"].orEmpty()
        if (dns.isBlank() || username.isBlank() || password.isBlank()) return null
        return ServerProfile(sha256("$dns|$username").take(24), "Servidor atual", dns, username, password)
    }

    /**
     * Every step is guarded on its own, so a failure in one cleanup still lets the later ones run.
     */
    private fun clearCatalogData(context: Context) {
        val appPrefs = context.mobileSharedPreferences("", Context.MODE_PRIVATE)
        appPrefs.edit()
            .putBoolean("cache_pronto", false)
            .putBoolean("arquivos_prontos", false)
            .putBoolean("download_running", false)
            .putInt("download_percent", 0)
            .putString("download_phase", "server_switch")
            .remove("cache_live_json")
            .remove("cache_live_cat")
            .remove("cache_vod_json")
            .remove("")
            .remove("cache_series_json")
            .remove("cache_series_cat")
            .remove("last_cache_update")
            .apply()

        try {
            CatalogJsonStore.clear(context)
        } catch (_: Exception) {}

        try {
            val dir = File(context.mobileCacheDir, "catalog")
            // The contents of the catalog directory are deleted, but the directory itself is kept.
            dir.listFiles()?.forEach { file -> deleteRecursively(file) }
        } catch (_: Exception) {}

        try {
            val db = IPTVDb(context).writableDatabase
            // All table deletions are committed together, and a failure on one table is ignored,
            // so the others are still cleared.
            db.beginTransaction()
            try {
                listOf("live", "movies", "series", "episodes", "", "favorites", "continue_watching", "episodes_watched", "hero_cache")
                    .forEach { table ->
                        try { db.delete(table, null, null) } catch (_: Exception) {}
                    }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (_: Exception) {}

        try {
            IPTVRepo.invalidateFastCache()
        } catch (_: Exception) {}
        try {
            context.mobileSharedPreferences("continue_sync_state", Context.MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {}
    }

    private fun deleteRecursively(file: File) {
        try {
            if (file.isDirectory) file.listFiles()?.forEach { deleteRecursively(it) }
            file.delete()
        } catch (_: Exception) {}
    }

    private fun toJson(servers: List<ServerProfile>): JSONArray {
        val arr = JSONArray()
        servers.forEach { server ->
            val obj = JSONObject()
            obj.put("key", server.key)
            obj.put("name", server.name)
            obj.put("dns", server.dns)
            obj.put("username", server.username)
            obj.put("password", server.password)
            obj.put("primary", server.primary)
            obj.put("updated_at", server.updatedAt)
            arr.put(obj)
        }
        return arr
    }

    /**
     * The method returns the first usable value among the keys. Example: {"user":"","login":"abc"}
     * with keys user, login gives "abc". Numbers and booleans become text, and a literal "null"
     * string or a nested object is skipped.
     */
    private fun firstString(obj: JSONObject, vararg keys: String): String {
        keys.forEach { key ->
            if (!obj.has(key) || obj.isNull(key)) return@forEach
            when (val value = obj.opt(key)) {
                is String -> if (value.isNotBlank() && value != "null") return value
                is Number, is Boolean -> return value.toString()
            }
        }
        return ""
    }

    private fun firstBoolean(obj: JSONObject, vararg keys: String): Boolean? {
        keys.forEach { key ->
            if (!obj.has(key) || obj.isNull(key)) return@forEach
            // A primeira chave presente decide; valor não reconhecido resulta em null.
            return when (val value = obj.opt(key)) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> when (value.trim().lowercase()) {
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
     * Strings are parsed as numbers, and an unparsable one moves on to the next key. The result is
     * 0 when none match.
     */
    private fun firstLong(obj: JSONObject, vararg keys: String): Long {
        keys.forEach { key ->
            if (!obj.has(key) || obj.isNull(key)) return@forEach
            when (val value = obj.opt(key)) {
                is Number -> return value.toLong()
                is String -> value.trim().toLongOrNull()?.let { return it }
            }
        }
        return 0L
    }

    /**
     * Only text that starts with [ or { is parsed, and malformed JSON gives null instead of
     * throwing.
     */
    private fun parseJsonValue(raw: String): Any? {
        val text = raw.trim().removePrefix("")
        if (text.isBlank()) return null
        return try {
            when {
                text.startsWith("[") -> JSONArray(text)
                text.startsWith("{") -> JSONObject(text)
                else -> null
            }
        } catch (_: Exception) { null }
    }

    private fun normalizeDns(value: String): String {
        val dns = value.trim().trimEnd(*charArrayOf())
        if (dns.isBlank()) return ""
        return if (dns.startsWith("http://", true) || dns.startsWith("https://", true)) dns else "http://$dns"
    }

    private fun md5(value: String): String = digest("", value)
    private fun sha256(value: String): String = digest("SHA-256", value)
    /**
     * If the digest cannot be computed, the method returns the hex of String.hashCode instead of
     * throwing.
     */
    private fun digest(algorithm: String, value: String): String = try {
        MessageDigest.getInstance(algorithm)
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
    } catch (_: Exception) {
        Integer.toHexString(value.hashCode())
    }
}
