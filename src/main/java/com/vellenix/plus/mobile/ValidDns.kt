/*
 * Bundles a DNS string with its user-info and server-info JSON objects.
 */
package com.vellenix.plus.mobile

import org.json.JSONObject

data class ValidDns(val dns: String, val userInfo: JSONObject, val serverInfo: JSONObject)
