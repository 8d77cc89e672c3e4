/*
 * Applies one fetched page of games to the launcher. It records the platform, page and next-page
 * flag, replaces or extends the list, caches the page, refreshes the grid and status text, and on
 * a replacing load moves the selection.
 */
package com.vellenix.plus

internal class LoadGamesSuccess(
    private val launcher: TFA17,
    private val platform: String,
    private val page: Int,
    private val next: Boolean,
    private val replace: Boolean,
    private val list: List<TFA17.RemoteGame>
) : () -> Unit {
    override fun invoke() {
        launcher.currentPlatform = platform
        launcher.currentPage = page
        launcher.hasNext = next
        // When replace is false the page is appended, so 20 held games plus 20 fetched gives 40.
        launcher.games = if (replace) list else launcher.games + list
        // Caching the page is best-effort; failures are ignored.
        try {
            launcher.repo.saveRetroCatalogGamesCache(
                platform,
                "thefull_v1",
                page,
                list.map { launcher.toRetroCatalogGameItem(it, platform, page, "thefull_v1") }
            )
        } catch (_: Exception) {
        }
        launcher.adapter.notifyDataSetChanged()
        launcher.setLoading(
            false,
            if (launcher.games.isEmpty()) "Nenhum jogo compatível encontrado"
            else "${launcher.games.size} jogos online${if (launcher.hasNext) " • mais páginas disponíveis" else ""}"
        )
        // Only a replacing load moves the selection, so appended pages leave the current position
        // as it was.
        if (replace) {
            val index = launcher.findDirectGameIndex()
            if (index >= 0) {
                launcher.grid.requestFocus()
                launcher.grid.setSelection(index)
                launcher.selectedGamePosition = index
                launcher.adapter.notifyDataSetChanged()
            } else {
                launcher.grid.setSelection(0)
            }
        }
        // isLoading is cleared last, after all state and the grid have been updated.
        launcher.isLoading = false
    }
}
