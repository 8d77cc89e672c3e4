/*
 * Function object that yields a SportChannel's nome wherever a channel-to-text lambda is needed.
 */
package com.vellenix.plus

internal object NomeDoCanal : (SportChannel) -> CharSequence {
    override fun invoke(channel: SportChannel): CharSequence = channel.nome
}
