package com.vellenix.plus

import android.content.Intent
import android.util.Log
import android.widget.Toast

class VxLauncherBridgeActivity : LocalizedActivity() {
    private lateinit var repo: IPTVRepo

    // Higher score means a closer match between the API channel name and a database channel name.
    private fun scoreCanalMatch(apiName: String, dbName: String): Int {
        val apiNorm = normCanal(apiName)
        val dbNorm = normCanal(dbName)
        if (apiNorm.isBlank() || dbNorm.isBlank()) return -1

        val apiBase = semQualidadeCanal(apiName)
        val dbBase = semQualidadeCanal(dbName)

        var score = 0

        if (apiNorm == dbNorm) score += 1000
        if (apiBase == dbBase) score += 950
        if (dbNorm.contains(apiNorm)) score += 350
        if (apiNorm.contains(dbNorm)) score += 250
        if (dbBase.contains(apiBase)) score += 500
        if (apiBase.contains(dbBase)) score += 350

        val apiTokens = apiBase.split(" ").filter { it.isNotBlank() }
        val dbTokens = dbBase.split(" ").filter { it.isNotBlank() }
        val commonTokens = apiTokens.intersect(dbTokens.toSet()).size
        score += commonTokens * 85

        val apiType = providerTypeCanal(apiName)
        val dbType = providerTypeCanal(dbName)
        if (apiType == dbType) {
            score += 320
        } else if (apiType != apiBase && dbType != dbBase) {
            score -= 500
        }

        if (dbNorm.contains("")) score += 25
        else if (dbNorm.contains("")) score += 20
        else if (dbNorm.contains("")) score += 5

        if (apiBase.startsWith("premiere")) {
            val apiPrem = apiBase.replace("premiere", "").trim()
            val dbPrem = dbBase.replace("premiere", "").trim()
            if (apiPrem.isNotBlank() && apiPrem == dbPrem) score += 400
        }

        val ignored = tokensIgnoradosCanal()
        val extraTokens = dbTokens.filter { it !in apiTokens && it !in ignored }
        if (apiTokens.isNotEmpty() && commonTokens == apiTokens.size && extraTokens.isNotEmpty()) {
            score -= extraTokens.size * 260
        }

        if (apiType == "youtube" && dbType != "youtube") score -= 380
        if (apiType != "youtube" && dbType == "youtube") score -= 280

        if (apiBase == "record" && (dbBase.contains("news") || dbBase.contains("jornal"))) score -= 900
        if (apiBase == "globo" && (dbBase.contains("news") || dbBase.contains("jornal"))) score -= 900

        return score
    }

    private fun resolverCanalJogoNoBanco(nomeCanalApi: String, logoCanalApi: String = ""): SportChannel? {
        return try {
            resolverCanalJogoNoBancoExato(nomeCanalApi)?.let { exact ->
                val logo = logoCanalApi.ifBlank { exact.logo }
                val urlFinal = montarUrlFinalLive(exact.url)
                if (urlFinal.isNotBlank()) {
                    Log.d("JOGO_CANAL", "match exato api=$nomeCanalApi${exact.nome} url=$urlFinal")
                    return SportChannel(
                        exact.nome,
                        logo,
                        urlFinal,
                        exact.epg,
                        LiveItem(exact.nome, logo, urlFinal, exact.epg, exact.categoria)
                    )
                }
            }

            val aliases = aliasesCanalJogo(nomeCanalApi)
            val candidatos = linkedMapOf<String, LiveItem>()

            aliases.forEach { alias ->
                try { resolverCanalJogoNoBancoAddCandidate(candidatos, this, repo.getLiveChannelByName(alias)) } catch (_: Exception) {}
                try { resolverCanalJogoNoBancoAddCandidate(candidatos, this, repo.findLiveChannelByNameLike(alias)) } catch (_: Exception) {}
                try { repo.searchLiveCandidatesByName(alias, 24).forEach { resolverCanalJogoNoBancoAddCandidate(candidatos, this, it) } } catch (_: Exception) {}
                try { repo.searchLive(alias).take(24).forEach { resolverCanalJogoNoBancoAddCandidate(candidatos, this, it) } } catch (_: Exception) {}
            }

            if (candidatos.isEmpty()) {
                try {
                    repo.listAllLiveChannels().forEach { item ->
                        val itemBase = semQualidadeCanal(item.nome)
                        val match = aliases.any { alias ->
                            val aliasBase = semQualidadeCanal(alias)
                            itemBase.contains(aliasBase) || aliasBase.contains(itemBase) || providerTypeCanal(aliasBase) == providerTypeCanal(itemBase)
                        }
                        if (match) resolverCanalJogoNoBancoAddCandidate(candidatos, this, item)
                    }
                } catch (_: Exception) {
                }
            }

            val melhor = candidatos.values
                .map { it to scoreCanalMatch(nomeCanalApi, it.nome) }
                .sortedByDescending { it.second }
                .firstOrNull()

            melhor?.let { (item, score) ->
                if (score < 420) {
                    Log.d("JOGO_CANAL", "sem match suficiente api=$nomeCanalApi melhor=${item.nome} score=$score")
                    return null
                }
                val logo = logoCanalApi.ifBlank { item.logo }
                val urlFinal = montarUrlFinalLive(item.url)
                Log.d("JOGO_CANAL", "api=$nomeCanalApi${item.nome} score=$score url=$urlFinal")
                SportChannel(
                    item.nome,
                    logo,
                    urlFinal,
                    item.epg,
                    LiveItem(item.nome, logo, urlFinal, item.epg, item.categoria)
                )
            }
        } catch (e: Exception) {
            Log.e("JOGO_CANAL", "erro ao resolver $nomeCanalApi", e)
            null
        }
    }

    private fun montarUrlFinalLive(url: String?): String {
        return try {
            val raw = url?.trim().orEmpty()
            if (raw.isBlank()) return ""
            when {
                raw.startsWith("http://", true) || raw.startsWith("https://", true) -> raw
                raw.startsWith("//") -> "https:$raw"
                raw.startsWith("/") -> VxEndpointRuntime.BASE.trimEnd(*charArrayOf()) + raw
                else -> VxEndpointRuntime.BASE.trimEnd(*charArrayOf()) + "/" + raw.trimStart(*charArrayOf())
            }
        } catch (_: Exception) {
            ""
        }
    }

    fun abrirPlayerDoJogo(item: SportGameItem) {
        val status = classificarStatusJogo(item)
        val now = System.currentTimeMillis()
        val inicio = parseInicioJogoHome(item)

        when (status) {
            1 -> {
                val minRestantes = if (inicio != null) {
                    ((inicio - now) / 60000L).toInt()
                } else {
                    Int.MAX_VALUE
                }

                if (minRestantes > 60) {
                    mostrarDialogJogo("⏰ Evento ainda não começou", buildMsgAguardandoHome(item, minRestantes))
                    return
                }
            }

            2 -> {
                Toast.makeText(this, "Evento indisponível no momento", Toast.LENGTH_SHORT).show()
                return
            }

            3 -> {
                val terminoEstimado = inicio?.plus(108L * 60L * 1000L) ?: 0L
                val tempoDepois = if (terminoEstimado > 0L) {
                    ((now - terminoEstimado) / 60000L).toInt()
                } else {
                    120
                }

                val msg = when {
                    tempoDepois < 60 ->
                        "Este evento foi encerrado. O conteúdo pode não estar mais disponível."

                    else ->
                        "Este evento foi encerrado.\nPossíveis transmissões ao vivo foram encerradas."
                }

                mostrarDialogJogo("🏁 Evento encerrado", msg)
                return
            }
        }

        try {
            val canaisValidos = item.canais.filter { it.nome.isNotBlank() }
            if (canaisValidos.isEmpty()) {
                Toast.makeText(this, "Jogo sem canal vinculado", Toast.LENGTH_SHORT).show()
                return
            }

            var canalApi: SportChannel? = null
            val canalBanco = canaisValidos.firstNotNullOfOrNull { ch ->
                canalApi = ch
                val resolvido = resolverCanalJogoNoBanco(ch.nome, ch.imgUrl)?.liveItem
                if (resolvido != null && resolvido.url.isNotBlank()) {
                    return@firstNotNullOfOrNull resolvido
                }

                val fallbackUrl = ch.streamUrl?.takeIf { it.isNotBlank() }?.let { montarUrlFinalLive(it) }.orEmpty()
                if (fallbackUrl.isNotBlank()) {
                    return@firstNotNullOfOrNull ch.liveItem ?: LiveItem(
                        nome = ch.nome,
                        logo = ch.imgUrl,
                        url = fallbackUrl,
                        epg = ch.epg,
                        categoria = "Ao vivo"
                    )
                }

                null
            }

            if (canalBanco == null || canalBanco.url.isBlank()) {
                Toast.makeText(this, "Canal do jogo não encontrado no banco", Toast.LENGTH_SHORT).show()
                Log.d("JOGO_CANAL", "falhou abrir: ${canaisValidos.joinToString { it.nome }}")
                return
            }

            val finalUrl = montarUrlFinalLive(canalBanco.url)
            if (finalUrl.isBlank()) {
                Toast.makeText(this, "URL inválida do canal", Toast.LENGTH_SHORT).show()
                return
            }

            val nomeFinal = canalBanco.nome.ifBlank { canalApi?.nome.orEmpty() }
            val logoFinal = canalBanco.logo.ifBlank { canalApi?.imgUrl ?: "" }
            val categoriaFinal = canalBanco.categoria.ifBlank { "Ao vivo" }
            val currentList = listOf(
                SharedPlayerManager.ChannelEntry(
                    url = finalUrl,
                    name = nomeFinal,
                    logo = logoFinal,
                    category = categoriaFinal
                )
            )

            Log.d(
                "JOGO_CANAL",
                "abrindo nome=${nomeFinal} url=${finalUrl} logo=${logoFinal} categoria=${categoriaFinal}"
            )

            SharedPlayerManager.setPlaylist(currentList, 0)
            SharedPlayerManager.playIndex(this, 0)

            val intent = Intent(this, PlayerActivityTv::class.java).apply {
                putExtra("play_list_enabled", true)
                putExtra("reuse_shared_player", false)
                putExtra("close_player_on_exit", true)
                putExtra("opened_from_games", true)
                putExtra("play_list_index", 0)
                putStringArrayListExtra("play_list_names", ArrayList(currentList.map { it.name }))
                putStringArrayListExtra("play_list_urls", ArrayList(currentList.map { it.url }))
                putStringArrayListExtra("play_list_logos", ArrayList(currentList.map { it.logo }))
                putStringArrayListExtra("play_list_categories", ArrayList(currentList.map { it.category }))
                currentList.firstOrNull()?.let {
                    putExtra("url", it.url)
                    putExtra("canal_nome", it.name)
                    putExtra("canal_logo", it.logo)
                    putExtra("play_list_category", it.category)
                }

                putExtra("return_category_pos", 0)
                putExtra("return_channel_pos", 0)
            }

            startActivity(intent)
        } catch (e: Exception) {
            Log.e("JOGO_CANAL", "erro ao abrir player do jogo", e)
            Toast.makeText(this, "Erro ao abrir canal do jogo", Toast.LENGTH_SHORT).show()
        }
    }
}


private fun resolverCanalJogoNoBancoExatoAdd(
    bucket: LinkedHashMap<String, LiveItem>,
    activity: VxLauncherBridgeActivity,
    item: LiveItem?
) {
    if (item == null) return

    val nameTrim = item.nome.trim()
    val urlNorm = item.url.trim()
    if (nameTrim.isBlank() || urlNorm.isBlank()) return

    bucket[activity.normCanal(nameTrim)] = item
}

private fun resolverCanalJogoNoBancoAddCandidate(
    bucket: LinkedHashMap<String, LiveItem>,
    activity: VxLauncherBridgeActivity,
    item: LiveItem?
) {
    if (item == null) return

    val nameTrim = item.nome.trim()
    val urlNorm = item.url.trim()
    if (nameTrim.isBlank() || urlNorm.isBlank()) return

    bucket[activity.normCanal(nameTrim)] = item
}
