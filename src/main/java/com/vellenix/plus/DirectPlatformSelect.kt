package com.vellenix.plus

internal class DirectPlatformSelect(
    private val launcher: TFA17
) : () -> Unit {
    override fun invoke() {
        val wanted = launcher.directOpenPlatform.lowercase()
        // Pick the platform matching the requested one by slug or name; fall back to the first.
        launcher.selectedPlatformIndex = if (wanted.isNotBlank()) {
            // The first platform to pass any test wins: exact slug, name contains the request, or
            // request contains the slug.
            launcher.platforms.indexOfFirst {
                it.slug.lowercase() == wanted ||
                    it.name.lowercase().contains(wanted) ||
                    wanted.contains(it.slug.lowercase())
            }.let { index -> if (index >= 0) index else 0 }
        } else {
            0
        }
        // The index is set before rendering, so the rendered list reflects it.
        launcher.renderPlatforms()
        launcher.setLoading(false, "Selecione um emulador")
        launcher.maybeOpenDirectCatalog()
    }
}
