/*
 * Describes a DNS server pair with optional DNS-over-HTTPS URL, host and bootstrap addresses, and
 * defines three built-in presets. Callers match a stored address pair against ALL by exact dns1
 * and dns2.
 */
package com.vellenix.plus

data class DnsVpnProfile(
    val name: String,
    val dns1: String,
    val dns2: String,
    val dohUrl: String = "",
    val dohHost: String = "",
    val bootstrapIps: List<String> = emptyList()
) {
    /**
     * Devolve o perfil pré-definido com os mesmos DNS; se não houver,
     * usa o transporte da Cloudflare mantendo o nome deste perfil.
     */
    fun withOfficialTransport(): DnsVpnProfile {
        val preset = ALL.firstOrNull { it.dns1 == dns1.trim() && it.dns2 == dns2.trim() }
            ?: CLOUDFLARE.copy(name = name.ifBlank { "Cloudflare" })
        return preset
    }

    companion object {
        val DEFAULT = DnsVpnProfile(
            name = "Google DNS",
            dns1 = "8.8.8.8",
            dns2 = "8.8.4.4",
            dohUrl = "https://dns.google/dns-query",
            dohHost = "dns.google",
            bootstrapIps = listOf("8.8.8.8", "8.8.4.4")
        )

        val CLOUDFLARE = DnsVpnProfile(
            name = "Cloudflare",
            dns1 = "1.1.1.1",
            dns2 = "1.0.0.1",
            dohUrl = "https://cloudflare-dns.com/dns-query",
            dohHost = "cloudflare-dns.com",
            bootstrapIps = listOf("1.1.1.1", "1.0.0.1")
        )

        val OPENDNS = DnsVpnProfile(
            name = "OpenDNS",
            dns1 = "208.67.222.222",
            dns2 = "208.67.220.220",
            dohUrl = "https://doh.opendns.com/dns-query",
            dohHost = "doh.opendns.com",
            bootstrapIps = listOf("208.67.222.222", "208.67.220.220")
        )

        /**
         * Both loadProfile and withOfficialTransport search this list.
         */
        val ALL = listOf(DEFAULT, CLOUDFLARE, OPENDNS)
    }
}
