package com.vellenix.plus

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

/**
 * Resolvedor de nomes dos clientes HTTP do app: guarda por alguns minutos o resultado do DNS do
 * sistema. clearCache() ao trocar de servidor/conta.
 */
object DnsAppResolver : Dns {
    private const val TTL_MS = 5L * 60L * 1000L

    private class Entry(val addresses: List<InetAddress>, val at: Long)

    private val cache = ConcurrentHashMap<String, Entry>()

    override fun lookup(hostname: String): List<InetAddress> {
        val key = hostname.lowercase()
        val now = System.currentTimeMillis()
        cache[key]?.let { if (now - it.at in 0..TTL_MS) return it.addresses }
        val resolved = Dns.SYSTEM.lookup(hostname)
        if (resolved.isNotEmpty()) cache[key] = Entry(resolved, now)
        return resolved
    }

    fun clearCache() {
        cache.clear()
    }
}
