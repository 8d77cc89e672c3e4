/*
 * Keeps saved login credentials usable by reconciling two stores: the session read through
 * AuthSessionManager and the map kept by UserDB. hasUsableSession reads the session first. If the
 * session is incomplete, it rebuilds it from UserDB and reads it again. Once the session is
 * complete, it copies it into UserDB when that store lacks dns, username or password. Every public
 * path turns a thrown error into false, so callers get a plain yes or no.
 */
package com.vellenix.plus

import android.content.Context
import android.provider.Settings

/**
 * Mantem a sessao consistente entre AuthSessionManager (preferencias)
 * e UserDB, recuperando um lado a partir do outro quando incompleto.
 */
object SessionPersistenceGuard {

    /**
     * Retorna true se ha credenciais completas, recuperando-as do UserDB
     * se necessario, e sincroniza o UserDB com elas.
     */
    fun hasUsableSession(context: Context): Boolean {
        val appCtx = context.applicationContext

        // A read that throws ends the check at once with false, without attempting any repair.
        var currentSession = try {
            AuthSessionManager.getSavedCredentials(appCtx)
        } catch (t: Throwable) {
            return false
        }

        if (!currentSession.isComplete()) {
            if (!repairPrefsFromUserDb(appCtx)) return false

            // Reading again confirms what the repair actually stored before the session is treated
            // as usable.
            currentSession = try {
                AuthSessionManager.getSavedCredentials(appCtx)
            } catch (t: Throwable) {
                return false
            }

            if (!currentSession.isComplete()) return false
        }

        // The result is ignored, so a failed UserDB copy does not make an otherwise complete
        // session unusable.
        repairUserDbFromPrefs(appCtx, currentSession)
        return true
    }

    /**
     * Recupera a sessao incompleta a partir dos dados salvos no UserDB.
     */
    fun repairPrefsFromUserDb(context: Context): Boolean {
        val appCtx = context.applicationContext
        // Returning early keeps a complete session from being overwritten with the values stored
        // in UserDB.
        val alreadyComplete = runCatching {
            AuthSessionManager.getSavedCredentials(appCtx).isComplete()
        }.getOrDefault(false)
        if (alreadyComplete) return true

        return try {
            val userDB = UserDB.getInstance(appCtx)
            val savedDados = userDB.get()
            if (savedDados.isNullOrEmpty()) return false

            val dns = savedDados["dns"]?.trim().orEmpty()
            val username = savedDados["username"]?.trim().orEmpty()
            // Unlike dns and username, the password is not trimmed, so surrounding spaces are kept
            // exactly as stored.
            val password = savedDados["password"].orEmpty()
            if (dns.isBlank() || username.isBlank() || password.isBlank()) return false

            // Optional fields fall back to empty strings; for example, a map with no vencimento
            // entry saves vencimento as an empty string.
            val nome = savedDados["nome_cliente"].orEmpty()
            val whatsapp = savedDados["whatsapp"].orEmpty()
            val vencimento = savedDados["vencimento"].orEmpty()

            AuthSessionManager.saveSession(
                appCtx,
                dns,
                username,
                password,
                nome = nome,
                whatsapp = whatsapp,
                vencimento = vencimento
            )
            // Success is reported only if the freshly saved session reads back as complete.
            runCatching {
                AuthSessionManager.getSavedCredentials(appCtx).isComplete()
            }.getOrDefault(false)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Reads the session itself and returns false when that read throws or the credentials are
     * incomplete.
     */
    fun repairUserDbFromPrefs(context: Context): Boolean {
        val creds = try {
            AuthSessionManager.getSavedCredentials(context.applicationContext)
        } catch (t: Throwable) {
            return false
        }
        return repairUserDbFromPrefs(context.applicationContext, creds)
    }

    private fun repairUserDbFromPrefs(context: Context, creds: AuthSessionManager.Credentials): Boolean {
        if (!creds.isComplete()) return false

        return try {
            val userDB = UserDB.getInstance(context)
            val existing = userDB.get()

            val userDbHasRequiredFields = existing
                ?.let {
                    !it["dns"].isNullOrBlank() &&
                        !it["username"].isNullOrBlank() &&
                        !it["password"].isNullOrBlank()
                }
                ?: false

            // A row that already has all three required fields is left untouched, even if its
            // values differ from the session.
            if (userDbHasRequiredFields) return true

            // Identificador do aparelho: MAC salvo, MAC do dispositivo ou ANDROID_ID
            var mactentity = existing?.get("mac").orEmpty().trim()
            if (mactentity.isBlank()) {
                mactentity = try {
                    DeviceIdentity.normalizedMac(context).trim()
                } catch (_: Throwable) {
                    ""
                }
            }
            if (mactentity.isBlank()) {
                mactentity = runCatching {
                    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    androidId.orEmpty().trim()
                }.getOrDefault("")
            }

            // If every identifier source came up blank, the row is saved with an empty identifier.
            // salvar takes vencimento before nome and whatsapp.
            userDB.salvar(
                mactentity,
                creds.dns,
                creds.username,
                creds.password,
                creds.vencimento,
                creds.nome,
                creds.whatsapp
            )

            true
        } catch (_: Throwable) {
            false
        }
    }
}
