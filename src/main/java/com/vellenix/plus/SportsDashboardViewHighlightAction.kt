package com.vellenix.plus

// Default no-op highlight callback.
internal object SportsDashboardViewHighlightAction : (SportsSpecialHighlight) -> Unit {
    /**
     * Stands in when no highlight handler is supplied, so taps do nothing.
     */
    override fun invoke(highlight: SportsSpecialHighlight) = Unit
}
