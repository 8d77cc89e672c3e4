package com.vellenix.plus.mobile

/** Um programa do guia de TV (EPG) */
data class EPGItem(
    val title:       String,
    val startTime:   Long,
    val endTime:     Long,
    val description: String
)
