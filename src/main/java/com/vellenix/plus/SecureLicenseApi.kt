/*
 * Exposes url() as a JVM static method, so Java code can call SecureLicenseApi.url() without the
 * object instance.
 */
package com.vellenix.plus

object SecureLicenseApi {
    @JvmStatic
    fun url(): String {
        return ""
    }
}
