package com.vellenix.plus

/** Categorias adultas de filmes e séries com contagens, montadas uma vez (IPTVRepo). */
data class AdultCatalogSnapshot(
    val movieCategories: List<String>,
    val seriesCategories: List<String>,
    val movieCounts: Map<String, Int>,
    val seriesCounts: Map<String, Int>,
    val createdAt: Long
)
