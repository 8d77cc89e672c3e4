/*
 * Traduz na hora os textos fixos em português das telas (botões, títulos, dicas) para o idioma
 * escolhido em AppLanguageManager. O texto original de cada view fica guardado, então voltar para
 * português restaura o texto de origem. Textos vindos do catálogo não estão na tabela e ficam como
 * estão.
 */
package com.vellenix.plus

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import java.util.WeakHashMap

object AppUiTranslator {
    // português -> (inglês, espanhol)
    private val PHRASES: Map<String, Pair<String, String>> = mapOf(
        "Início" to ("Home" to "Inicio"),
        "Canais" to ("Channels" to "Canales"),
        "Filmes" to ("Movies" to "Películas"),
        "Séries" to ("Series" to "Series"),
        "Kids" to ("Kids" to "Niños"),
        "Jogos" to ("Games" to "Juegos"),
        "Buscar" to ("Search" to "Buscar"),
        "Favoritos" to ("Favorites" to "Favoritos"),
        "Configurações" to ("Settings" to "Ajustes"),
        "Perfil" to ("Profile" to "Perfil"),
        "Servidor" to ("Server" to "Servidor"),
        "Servidores" to ("Servers" to "Servidores"),
        "Idioma" to ("Language" to "Idioma"),
        "Player" to ("Player" to "Reproductor"),
        "Tipo de player" to ("Player type" to "Tipo de reproductor"),
        "Conteúdo adulto" to ("Adult content" to "Contenido adulto"),
        "Ordem das categorias" to ("Category order" to "Orden de categorías"),
        "Tipo de dispositivo" to ("Device type" to "Tipo de dispositivo"),
        "Reprodução automática" to ("Autoplay" to "Reproducción automática"),
        "Tela cheia" to ("Full screen" to "Pantalla completa"),
        "Atualizar lista" to ("Update list" to "Actualizar lista"),
        "Sair" to ("Exit" to "Salir"),
        "Voltar" to ("Back" to "Volver"),
        "Salvar" to ("Save" to "Guardar"),
        "Cancelar" to ("Cancel" to "Cancelar"),
        "Assistir" to ("Watch" to "Ver"),
        "Continuar assistindo" to ("Continue watching" to "Seguir viendo"),
        "Ao vivo" to ("Live" to "En vivo"),
        "Suporte" to ("Support" to "Soporte"),
        "Renovar" to ("Renew" to "Renovar"),
        "Carregando..." to ("Loading..." to "Cargando...")
    )

    private val originals = WeakHashMap<TextView, CharSequence>()
    private val listeners = WeakHashMap<Activity, ViewTreeObserver.OnGlobalLayoutListener>()

    /** Traduz também as views que a tela montar depois (listas, diálogos embutidos). */
    fun install(activity: Activity) {
        if (listeners.containsKey(activity)) return
        val root = activity.window?.decorView ?: return
        val listener = ViewTreeObserver.OnGlobalLayoutListener { translateNow(activity) }
        listeners[activity] = listener
        runCatching { root.viewTreeObserver.addOnGlobalLayoutListener(listener) }
        translateNow(activity)
    }

    fun uninstall(activity: Activity) {
        val listener = listeners.remove(activity) ?: return
        runCatching { activity.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(listener) }
    }

    fun translateNow(activity: Activity) {
        val root = activity.window?.decorView ?: return
        val code = AppLanguageManager.currentCode(activity)
        runCatching { translateTree(root, code) }
    }

    private fun translateTree(view: View, code: String) {
        if (view is TextView) translateText(view, code)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) translateTree(view.getChildAt(i), code)
        }
    }

    private fun translateText(view: TextView, code: String) {
        val current = view.text ?: return
        // O original é o texto em português que a tela pôs; se a tela trocou o texto depois, o
        // novo passa a ser o original.
        val known = originals[view]
        val original = if (known != null && current.toString() == translate(known.toString(), code)) known else current
        originals[view] = original
        val target = translate(original.toString(), code)
        if (target != current.toString()) view.text = target
    }

    private fun translate(text: String, code: String): String {
        val pair = PHRASES[text.trim()] ?: return text
        return when (code) {
            AppLanguageManager.ENGLISH -> pair.first
            AppLanguageManager.SPANISH -> pair.second
            else -> text
        }
    }
}
