/*
 * Converts a nullable string to an Int by trimming it; null, blank or non-numeric input gives
 * null.
 */
package com.vellenix.plus

internal val ExplicitOwnerParser = { value: String? -> value?.trim()?.toIntOrNull() }
