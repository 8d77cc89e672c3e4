package com.vellenix.plus

import java.util.Locale

// Pasa la palabra a minúsculas y pone en mayúscula su primera letra.
private val capitalizeFranchiseTitleWord: (String) -> CharSequence = { word ->
    word.lowercase(Locale.getDefault())
        .replaceFirstChar { c -> c.titlecase(Locale.getDefault()) }
}
