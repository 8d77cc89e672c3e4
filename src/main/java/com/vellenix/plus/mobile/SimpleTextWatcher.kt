/*
 * Adapts TextWatcher to a single callback that receives the full text after each edit, with an
 * empty string when the Editable is null.
 */
package com.vellenix.plus.mobile

import android.text.Editable
import android.text.TextWatcher

class SimpleTextWatcher(
    private val cb: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        cb(s?.toString().orEmpty())
    }
}
