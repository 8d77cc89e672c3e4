/*
 * Maps each platform to its slug as a CharSequence.
 */
package com.vellenix.plus

internal object PlatformSlugSelector : (TFA17.RemotePlatform) -> CharSequence {
    override fun invoke(p: TFA17.RemotePlatform): CharSequence = p.slug
}
