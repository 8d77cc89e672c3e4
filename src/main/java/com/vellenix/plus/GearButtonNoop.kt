/*
 * A private function object that does nothing when invoked.
 */
package com.vellenix.plus

private object GearButtonNoop : () -> Unit { override fun invoke() = Unit }
