package com.vellenix.plus

/**
 * Outro nome do catálogo de ROMs (TFB28).
 */
typealias RetroCatalogActivity = TFB28
