/*
 * Keeps one account's credentials, DNS list and server list in step between two preference stores,
 * the one read with getSharedPreferences and the one read with mobileSharedPreferences.
 * initializeForMobile runs setup and then pulls the account into the mobile store.
 * syncTvAccountIntoMobile reads the other store, falling back to UserDB, and then copies matching
 * servers. mirrorAccountToTvPrefs writes the other way and saves the session, and
 * clearSharedAccount wipes both sides. When the account changes, each write direction also resets
 * the download and cache flags.
 */
package com.vellenix.plus.mobile

import android.content.Context
import android.content.SharedPreferences
import com.vellenix.plus.AuthSessionManager
import com.vellenix.plus.PanelBrandingManager
import com.vellenix.plus.UserDB
import com.vellenix.plus.XtreamEndpoint
import org.json.JSONArray

object SharedPanelStateBridge {

    @JvmStatic
    fun initializeForMobile(context: Context) {
        val appContext = context.applicationContext
        // Each step is wrapped on its own, so a failure does not skip the later steps, and errors
        // are discarded.
        runCatching { BaseUrl.init(appContext) }
        runCatching { PanelBrandingManager.prepare(appContext) }
        runCatching { RemoteGeneralConfig.ensureFresh(appContext, false) }
        runCatching { syncTvAccountIntoMobile(appContext) }
    }

    @JvmStatic
    fun syncTvAccountIntoMobile(context: Context): Boolean {
        val appContext = context.applicationContext
        val tvPrefs: SharedPreferences = appContext.getSharedPreferences("", Context.MODE_PRIVATE)
        val localUser = runCatching { UserDB.getInstance(appContext).get() }.getOrNull()

        // The preference value wins, and UserDB is used only when it is null or blank. For
        // example, a blank stored user with a UserDB username of "u1" yields "u1".
        val host = firstNotBlank(
            tvPrefs.getString("host", ""),
            localUser?.get("dns")
        ).trim().trimEnd(*charArrayOf())
        val user = firstNotBlank(
            tvPrefs.getString("user", ""),
            localUser?.get("username")
        ).trim()
        val pass = firstNotBlank(
            tvPrefs.getString("pass", ""),
            localUser?.get("password")
        ).trim()

        if (host.isBlank() || user.isBlank() || pass.isBlank()) return false

        val mobilePrefs = appContext.mobileSharedPreferences("", Context.MODE_PRIVATE)
        val oldHost = mobilePrefs.getString("host", "").orEmpty().trim().trimEnd(*charArrayOf())
        val oldUser = mobilePrefs.getString("user", "").orEmpty().trim()
        val oldPass = mobilePrefs.getString("pass", "").orEmpty().trim()
        // Host is compared ignoring case, while user and pass must match exactly. An empty mobile
        // store therefore counts as changed on the first sync.
        val accountChanged =
            !oldHost.equals(host, ignoreCase = true) || oldUser != user || oldPass != pass

        // When no DNS list is stored, a one-element JSON array holding the host is written
        // instead.
        val tvDnsList = tvPrefs.getString("dns_list", "").orEmpty()
            .ifBlank { JSONArray().put(host).toString() }

        mobilePrefs.edit()
            .putString("host", host)
            .putString("user", user)
            .putString("pass", pass)
            .putString("dns_list", tvDnsList)
            .putString("nome_cliente", firstNotBlank(tvPrefs.getString("nome_cliente", ""), localUser?.get("nome_cliente")).trim())
            .putString("whatsapp", firstNotBlank(tvPrefs.getString("whatsapp", ""), localUser?.get("whatsapp")).trim())
            .apply {
                // This apply is Kotlin's scope function on the editor, and the chained apply()
                // below performs the write. The reset flags mark the caches and files as not ready
                // and ask for a home reload.
                if (accountChanged) {
                    putBoolean("cache_pronto", false)
                    putBoolean("arquivos_prontos", false)
                    putBoolean("download_running", false)
                    putBoolean("force_reload_home", true)
                    putInt("download_percent", 0)
                    putString("download_phase", "shared_panel_sync")
                    remove("download_error")
                }
            }
            .apply()

        // This runs after the credentials are written, and its failure does not change the
        // returned result.
        runCatching {
            syncTvServersIntoMobile(
                context = appContext,
                dns = host,
                username = user,
                password = pass,
                accountChanged = accountChanged
            )
        }

        return true
    }

    @JvmStatic
    fun mirrorAccountToTvPrefs(
        context: Context,
        mac: String,
        dns: String,
        username: String,
        password: String,
        vencimento: String = "",
        nome: String = "",
        whatsapp: String = "",
        dnsListJson: String? = null
    ) {
        val appContext = context.applicationContext
        // This uses the same normalization as the sync, so the changed-account comparison matches
        // on both sides.
        val host = dns.trim().trimEnd(*charArrayOf())
        val user = username.trim()
        val pass = password.trim()
        if (host.isBlank() || user.isBlank() || pass.isBlank()) return

        val tvPrefs = appContext.getSharedPreferences("", Context.MODE_PRIVATE)
        val oldHost = tvPrefs.getString("host", "").orEmpty().trim().trimEnd(*charArrayOf())
        val oldUser = tvPrefs.getString("user", "").orEmpty().trim()
        val oldPass = tvPrefs.getString("pass", "").orEmpty().trim()
        val accountChanged =
            !oldHost.equals(host, ignoreCase = true) || oldUser != user || oldPass != pass
        // The server list is consulted only when the account changed, and a read failure counts as
        // not known.
        val targetServerAlreadyKnown = if (accountChanged) {
            runCatching {
                com.vellenix.plus.MultiServerManager.getServers(appContext).any { server ->
                    XtreamEndpoint.sameAccountBase(server.dns, host) &&
                        server.username == user &&
                        server.password == pass
                }
            }.getOrDefault(false)
        } else {
            false
        }
        // Conta nova fora da lista de servidores: descarta os servidores salvos
        if (accountChanged && !targetServerAlreadyKnown) {
            runCatching { appContext.getSharedPreferences("multi_server", Context.MODE_PRIVATE).edit().clear().apply() }
            runCatching { appContext.mobileSharedPreferences("multi_server", Context.MODE_PRIVATE).edit().clear().apply() }
        }
        // The passed JSON takes precedence, then the stored dns_list, then a one-element array
        // holding the host.
        val tvDns = dnsListJson.orEmpty().trim().ifBlank {
            tvPrefs.getString("dns_list", "").orEmpty().trim().ifBlank { JSONArray().put(host).toString() }
        }
        runCatching {
            // A failed session save does not stop the preference write below.
            AuthSessionManager.saveSession(
                context = appContext,
                host = host,
                user = user,
                pass = pass,
                dnsListJson = tvDns,
                nome = nome.trim(),
                whatsapp = whatsapp.filter { it.isDigit() },
                vencimento = vencimento.trim()
            )
        }

        tvPrefs.edit()
            .putString("host", host)
            .putString("user", user)
            .putString("pass", pass)
            .putString("nome_cliente", nome.trim())
            .putString("whatsapp", whatsapp.filter { it.isDigit() })
            .putString("dns_list", tvDns)
            .apply {
                if (accountChanged) {
                    putBoolean("cache_pronto", false)
                    putBoolean("arquivos_prontos", false)
                    putBoolean("download_running", false)
                    putBoolean("force_reload_home", true)
                    putInt("download_percent", 0)
                    putString("download_phase", "shared_panel_sync")
                    remove("download_error")
                }
            }
            .apply()
    }

    @JvmStatic
    fun clearSharedAccount(context: Context) {
        val appContext = context.applicationContext
        // Each clear runs on its own, and both MultiServerManager classes are emptied.
        runCatching { AuthSessionManager.clearSession(appContext, clearDevice = true) }
        runCatching { UserDB.getInstance(appContext).limpar() }
        runCatching { com.vellenix.plus.MultiServerManager.clearAll(appContext) }
        runCatching { MultiServerManager.clearAll(appContext) }
        runCatching { appContext.getSharedPreferences("panel_session_state", Context.MODE_PRIVATE).edit().clear().apply() }
        runCatching { appContext.mobileSharedPreferences("", Context.MODE_PRIVATE).edit().clear().apply() }
    }

    /**
     * Copies the package-qualified manager's full server list into the unqualified manager, but
     * only when one of its servers matches this account.
     */
    private fun syncTvServersIntoMobile(
        context: Context,
        dns: String,
        username: String,
        password: String,
        accountChanged: Boolean
    ) {
        // A read failure gives an empty list, which is handled the same as having no match.
        val servers = runCatching { com.vellenix.plus.MultiServerManager.getServers(context) }.getOrDefault(emptyList())
        servers.firstOrNull { server ->
            runCatching {
                XtreamEndpoint.sameAccountBase(server.dns, dns) &&
                    server.username == username &&
                    server.password == password
            }.getOrDefault(false)
        } ?: run {
            // Without a match, the unqualified manager is cleared only for a changed account, so
            // an unchanged account keeps its earlier list.
            if (accountChanged) runCatching { MultiServerManager.clearAll(context) }
            return
        }

        // On a match, every server is copied rather than just the matching one, and each is
        // converted to the other manager's ServerProfile.
        val list = servers.map { server ->
            MultiServerManager.ServerProfile(
                key = server.key,
                name = server.name,
                dns = server.dns,
                username = server.username,
                password = server.password,
                primary = server.primary,
                updatedAt = server.updatedAt
            )
        }
        if (list.isNotEmpty()) MultiServerManager.saveAvailable(context, list)
    }

    /**
     * Returns the first value that is neither null nor blank, untrimmed, or an empty string when
     * none qualifies.
     */
    private fun firstNotBlank(vararg values: String?): String {
        values.forEach { value ->
            if (!value.isNullOrBlank()) return value
        }
        return ""
    }
}
