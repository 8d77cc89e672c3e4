/*
 * Exposes the mobile app's URLs as static members that delegate to VxEndpointRuntime. Every
 * property is a custom getter, so each read asks VxEndpointRuntime again and nothing is cached in
 * this object. init forwards the application context to VxEndpointRuntime.init, and
 * BlockedActivity calls it before it reads any URL here. The short functions near the end are
 * aliases over the Api properties. Two members add logic of their own: apiImage, which resolves
 * the logo, and playerApiUrl, which builds an ordered query for player_api.php.
 */
package com.vellenix.plus.mobile

import android.content.Context
import com.vellenix.plus.StartupImageCache
import com.vellenix.plus.TheFullTvApp
import com.vellenix.plus.VxEndpointRuntime

/**
 * Endereços centralizados do app mobile.
 */
object BaseUrl {
    @JvmStatic
    fun init(context: Context) {
        // Hands on the application context rather than whatever context the caller passed, even
        // when that caller is an Activity.
        VxEndpointRuntime.init(context.applicationContext)
    }

    /**
     * The custom getter reads VxEndpointRuntime.BASE on every access, so a value that changes in
     * the runtime shows up on the next read.
     */
    @JvmStatic val BASE: String
        get() = VxEndpointRuntime.BASE

    @JvmStatic val PANEL_BASE: String
        get() = VxEndpointRuntime.PANEL_BASE

    @JvmStatic
    fun appRoute(route: String, params: Map<String, String> = emptyMap()): String =
        VxEndpointRuntime.appRoute(route, params)

    @JvmStatic
    fun endpoint(fileName: String): String = VxEndpointRuntime.endpoint(fileName)

    @JvmStatic fun getAppToken(): String = VxEndpointRuntime.getAppToken()

    object Api {
        @JvmStatic val AUTH: String get() = VxEndpointRuntime.Api.AUTH
        @JvmStatic val TESTE: String get() = VxEndpointRuntime.Api.TESTE
        @JvmStatic val DEVICE_CHECK: String get() = VxEndpointRuntime.Api.DEVICE_CHECK
        @JvmStatic val CHECK_UPDATE: String get() = VxEndpointRuntime.Api.CHECK_UPDATE
        @JvmStatic val GET_THEME: String get() = VxEndpointRuntime.Api.GET_THEME
        @JvmStatic val GET_USUARIO: String get() = VxEndpointRuntime.Api.GET_USUARIO
        @JvmStatic val HOME_WEB: String get() = VxEndpointRuntime.Api.HOME_WEB
        @JvmStatic val REMOTE_CMD: String get() = VxEndpointRuntime.Api.REMOTE_CMD
        @JvmStatic val HEARTBEAT: String get() = VxEndpointRuntime.Api.HEARTBEAT
        @JvmStatic val PLANOS: String get() = VxEndpointRuntime.Api.PLANOS
        @JvmStatic val WEBHOOK: String get() = VxEndpointRuntime.Api.WEBHOOK
        @JvmStatic val UPDATE_PROFILE: String get() = VxEndpointRuntime.Api.UPDATE_PROFILE
        @JvmStatic val TOP10: String get() = VxEndpointRuntime.Api.TOP10
        @JvmStatic val GET_DNS: String get() = VxEndpointRuntime.Api.GET_DNS
        @JvmStatic val GET_PURCHASE_KEY: String get() = VxEndpointRuntime.Api.GET_PURCHASE_KEY
        @JvmStatic val GET_MAC_MESSAGE: String get() = VxEndpointRuntime.Api.GET_MAC_MESSAGE
        @JvmStatic val ACK_MAC_MESSAGE: String get() = VxEndpointRuntime.Api.ACK_MAC_MESSAGE
        @JvmStatic val ACCESS_RULES: String get() = VxEndpointRuntime.Api.ACCESS_RULES
        @JvmStatic val PROGRESS_SYNC: String get() = VxEndpointRuntime.Api.PROGRESS_SYNC
        @JvmStatic val REALTIME_CHECK: String get() = VxEndpointRuntime.Api.REALTIME_CHECK
        @JvmStatic val MAC_STATUS: String get() = VxEndpointRuntime.Api.MAC_STATUS
        @JvmStatic val VENCIMENTO_CONFIG: String get() = VxEndpointRuntime.Api.VENCIMENTO_CONFIG
        @JvmStatic val EMULADORES_CONFIG: String get() = VxEndpointRuntime.Api.EMULADORES_CONFIG
        @JvmStatic val RESELLER_CODE: String get() = VxEndpointRuntime.Api.RESELLER_CODE
        @JvmStatic val APP_UPDATE: String get() = VxEndpointRuntime.Api.APP_UPDATE
        @JvmStatic val GLOBAL_MESSAGE: String get() = VxEndpointRuntime.Api.GLOBAL_MESSAGE
        @JvmStatic val USERS_PANEL_API: String get() = VxEndpointRuntime.Api.USERS_PANEL_API
        // Unlike its siblings, this value is not a runtime constant; it is built each time from
        // the "app_theme" route with no extra params.
        @JvmStatic val APP_THEME_COLOR: String get() = VxEndpointRuntime.appRoute("app_theme")
    }

    object Assets {
        @JvmStatic val FUNDO: String get() = VxEndpointRuntime.Assets.FUNDO
        @JvmStatic val FUNDOSPORT: String get() = VxEndpointRuntime.Assets.FUNDOSPORT
        @JvmStatic val FUNDO2: String get() = VxEndpointRuntime.Assets.FUNDO2
        @JvmStatic val LOGO: String get() = VxEndpointRuntime.Assets.LOGO
        @JvmStatic val QR_CODE: String get() = VxEndpointRuntime.Assets.QR_CODE
        @JvmStatic
        fun refreshSessionCacheBuster(context: Context? = null) {
            VxEndpointRuntime.Assets.refreshSessionCacheBuster(context)
        }
    }

    // Atalhos curtos para os endpoints.
    @JvmStatic fun auth(): String = Api.AUTH
    /**
     * Both login() and auth() return Api.AUTH, and centralValidate() below returns the same value
     * as purchaseKey().
     */
    @JvmStatic fun login(): String = Api.AUTH
    @JvmStatic fun test(): String = Api.TESTE
    /**
     * The support URL has no Api constant and is built from the "suporte" route.
     */
    @JvmStatic fun support(): String = VxEndpointRuntime.appRoute("suporte")
    @JvmStatic fun heartbeat(): String = Api.HEARTBEAT
    @JvmStatic fun getDns(): String = Api.GET_DNS
    @JvmStatic fun deviceCheck(): String = Api.DEVICE_CHECK
    @JvmStatic fun purchaseKey(): String = Api.GET_PURCHASE_KEY
    @JvmStatic fun getUsuario(): String = Api.GET_USUARIO
    @JvmStatic fun planos(): String = Api.PLANOS
    @JvmStatic fun getTheme(): String = Api.GET_THEME
    @JvmStatic fun appThemeJson(): String = Api.APP_THEME_COLOR
    @JvmStatic fun centralValidate(): String = Api.GET_PURCHASE_KEY

    /**
     * URL de uma imagem; para "logo.png" usa a logo em cache e, se vazia, a logo padrão.
     */
    @JvmStatic
    fun apiImage(fileName: String): String {
        // The match ignores case, so "LOGO.PNG" also takes the cached-logo path.
        return if (fileName.equals("logo.png", ignoreCase = true)) {
            // runCatching turns any exception from getInstance or resolveLogoUrl into "". The
            // ifBlank then swaps that empty result, or any blank cache value, for Assets.LOGO.
            runCatching { StartupImageCache.resolveLogoUrl(TheFullTvApp.getInstance().applicationContext) }
                .getOrDefault("")
                .ifBlank { Assets.LOGO }
        } else {
            // Every other file name is resolved by VxEndpointRuntime.Assets.image without any
            // fallback.
            VxEndpointRuntime.Assets.image(fileName)
        }
    }

    /** Monta a URL do player_api.php com as credenciais e parâmetros extras. */
    @JvmStatic
    fun playerApiUrl(
        host: String,
        username: String,
        password: String,
        action: String? = null,
        extraParams: Map<String, String> = emptyMap()
    ): String {
        // A linked map keeps insertion order, so username, password and then action come first
        // when the params are passed to xtream.
        val params = linkedMapOf<String, String>()
        params["username"] = username
        params["password"] = password
        // A null or blank action is left out entirely instead of being sent as an empty parameter.
        if (!action.isNullOrBlank()) params["action"] = action
        // Extra params are written last, so they overwrite earlier keys. For example, extraParams
        // containing "action" to "x" replaces the action argument.
        extraParams.forEach { (key, value) -> params[key] = value }
        return VxEndpointRuntime.xtream(host, "player_api.php", params)
    }
}
