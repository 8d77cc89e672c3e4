package com.vellenix.plus

// Default no-op callback.
internal object SportsDashboardViewNoopAction : () -> Unit {
    /**
     * Stands in when no callback is supplied, so invoking it does nothing.
     */
    override fun invoke() = Unit
}
