/*
 * A private function object that does nothing when invoked.
 */
package com.vellenix.plus

private object BuildScreen14Noop : () -> Unit { override fun invoke() = Unit }
