/*
 * Function object that turns a SportChannel into its nome as a CharSequence.
 */
package com.vellenix.plus

internal object AbrirPlayerDoJogoChannelName : kotlin.jvm.functions.Function1<SportChannel, CharSequence> {
        override fun invoke(channel: SportChannel): CharSequence = channel.nome
    }
