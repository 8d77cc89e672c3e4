package com.vellenix.plus

/**
 * Endereço do servidor de netplay retrô (VxEndpointRuntime/BaseUrl.NETPLAY_SERVER_BASE). O valor
 * é oculto e não está nesta base de código: fica vazio, como os valores ocultos do app.json, e o
 * netplay segue sem servidor próprio.
 */
object RetroEndpointGuard {
    fun baseUrl(): String = ""
}
