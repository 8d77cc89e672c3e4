/*
 * Calls the handler currently held in the shared reference, and does nothing while it is null.
 */
package com.vellenix.plus

import kotlin.jvm.internal.Ref

internal class ModalActivateForwarder(
    private val modalActivate: Ref.ObjectRef<(Int) -> Unit>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        modalActivate.element?.invoke(index)
    }
}
