package com.vellenix.plus

/**
 * Perfil unico para decidir agressividade da UI TV.
 */
data class TvPerformanceProfile(
    val lowSpec: Boolean,
    val fireTv: Boolean,
    val memoryClassMb: Int,
    val posterWidthPx: Int,
    val posterHeightPx: Int,
    val posterPreloadCount: Int,
    val catalogWarmPageSize: Int,
    val searchLimitPerType: Int,
    val searchDebounceMs: Long
)
