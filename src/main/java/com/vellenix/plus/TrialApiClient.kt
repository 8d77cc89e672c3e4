/*
 * Sends a trial-account request as JSON through a caller-supplied OkHttpClient and turns any reply
 * into a flat Result. The reply body is parsed leniently, and the status is normalized from the
 * HTTP outcome and several optional fields. Each credential, DNS or reseller value comes from the
 * first non-blank of several candidate keys, looked up in a "dados"/"data" object or in the root.
 * Any exception thrown on the way, network errors included, becomes an error Result marked
 * retryable, so create itself never throws; execute() blocks the calling thread until the reply
 * arrives.
 */
package com.vellenix.plus

import java.util.Locale
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object TrialApiClient {
    private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    /**
     * Only used when "result" is a string, compared after trimming and lowercasing, so " OK "
     * counts as success.
     */
    private val SUCCESS_VALUES = setOf("true", "1", "ok", "success", "sucesso", "created", "criado")

    data class Result(
        val status: String,
        val message: String = "",
        val username: String = "",
        val password: String = "",
        val provider: String = "",
        val dns: String = "",
        val dnsList: List<String> = emptyList(),
        val expiration: String = "",
        val warning: String = "",
        val dnsValidated: Boolean = false,
        val retryable: Boolean = false,
        val revendedorId: Int = 0,
        val revendaNome: String = ""
    ) {
        // Needs non-blank credentials as well, so a "success" status with an empty username or
        // password still reads as failure.
        val isSuccess: Boolean
            get() = status == "success" && username.isNotBlank() && password.isNotBlank()
    }

    fun create(
        client: OkHttpClient,
        url: String,
        mac: String,
        deviceType: String,
        name: String,
        whatsapp: String,
        automatic: Boolean = false,
        resellerCode: String = ""
    ): Result {
        return try {
            val payload = JSONObject()
                .put("mac", mac)
                .put("device_type", deviceType)
                .put("nome", name)
                .put("whatsapp", whatsapp)
                .put("automatic", automatic)
                .put("notify_whatsapp", false)
                .put("chatbot_notify", true)

            // A blank reseller code leaves the key out of the payload instead of sending it empty.
            if (resellerCode.isNotBlank()) {
                payload.put("reseller_code", resellerCode)
            }

            val requestBuilder = Request.Builder()
                .url(url)
                .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Cache-Control", "no-cache")

            // use closes the response once the body has been read into a string.
            client.newCall(requestBuilder.build()).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                // An absent body becomes the empty string, which parseJson turns into an
                // "empty_response" error object.
                val root = parseJson(bodyText)

                // A non-2xx reply is "error" whatever its body says, but the message and fields
                // below are still read from that body.
                val status = normalizeStatus(root, response.isSuccessful)
                val message = readMessage(root)
                // Falls back to an empty object, so the lookups below return empty strings instead
                // of throwing.
                val data = root.optJSONObject("dados") ?: root.optJSONObject("data") ?: JSONObject()

                // Keys inside the data object take priority, and the root key is the last resort.
                val username = firstNotBlank(
                    data.optString("username"),
                    data.optString("user"),
                    data.optString("login"),
                    root.optString("username")
                )

                val password = firstNotBlank(
                    data.optString("senha"),
                    data.optString("password"),
                    data.optString("pass"),
                    root.optString("password")
                )

                // Lowercased so that "Sigma" matches the provider check in the dnsValidated rule.
                val provider = firstNotBlank(
                    data.optString("provider"),
                    root.optString("provider")
                ).lowercase(Locale.US)

                // Here the root's dns_salva is preferred over the one inside data.
                val dns = firstNotBlank(
                    root.optString("dns_salva"),
                    data.optString("dns_salva"),
                    data.optString("dns")
                )
                val dnsList = readDnsList(root, data, dns)

                val expiration = firstNotBlank(
                    data.optString("vencimento"),
                    data.optString("expiration"),
                    data.optString("exp_date"),
                    root.optString("vencimento")
                )

                val warning = firstNotBlank(
                    data.optString("warning"),
                    root.optString("warning")
                )

                val dnsValidated = when {
                    root.has("dns_validated") -> root.optBoolean("dns_validated", false)
                    data.has("dns_validated") -> data.optBoolean("dns_validated", false)
                    provider == "sigma" -> dns.isNotBlank() && warning.isBlank()
                    else -> false
                }

                // revendedorId tries root revendedor_id, then root owner_id, then data
                // revendedor_id, and defaults to 0.
                Result(
                    status = status,
                    message = message,
                    username = username,
                    password = password,
                    provider = provider,
                    dns = dns,
                    dnsList = dnsList,
                    expiration = expiration,
                    warning = warning,
                    dnsValidated = dnsValidated,
                    retryable = isRetryable(status, message, warning),
                    revendedorId = root.optInt(
                        "revendedor_id",
                        root.optInt("owner_id", data.optInt("revendedor_id", 0))
                    ),
                    revendaNome = firstNotBlank(
                        root.optString("revenda_nome"),
                        data.optString("revenda_nome")
                    )
                )
            }
        } catch (error: Exception) {
            // The exception text is kept when present, otherwise "network_error". Retryable is
            // forced to true, whatever the text says.
            Result(
                status = "error",
                message = error.message?.takeIf { it.isNotBlank() } ?: "network_error",
                retryable = true
            )
        }
    }

    private fun readDnsList(root: JSONObject, data: JSONObject, primaryDns: String): List<String> {
        // A linked set keeps the order in which entries were first seen and drops duplicates.
        val urls = linkedSetOf<String>()
        fun add(raw: String?) {
            // trimEnd removes every trailing slash, so "x//" and "x" count as the same entry.
            val cleaned = raw?.trim()?.trimEnd('/') ?: return
            if (cleaned.isNotBlank()) urls.add(cleaned)
        }
        fun addArray(array: JSONArray?) {
            if (array == null) return
            for (i in 0 until array.length()) {
                // String entries are used as they are; object entries give their dns, url or host
                // field, in that order; other types are skipped.
                when (val item = array.opt(i)) {
                    is String -> add(item)
                    is JSONObject -> add(
                        firstNotBlank(
                            item.optString("dns"),
                            item.optString("url"),
                            item.optString("host")
                        )
                    )
                }
            }
        }
        add(primaryDns)
        // The root "dns" may be a single string or an array, so both shapes are handled.
        val dnsValue = root.opt("dns")
        when (dnsValue) {
            is JSONArray -> addArray(dnsValue)
            is String -> add(dnsValue)
        }
        addArray(root.optJSONArray("dns_list"))
        addArray(data.optJSONArray("dns"))
        addArray(data.optJSONArray("dns_list"))
        add(data.optString("dns"))
        return urls.toList()
    }

    /**
     * Never throws: a blank or unparseable body becomes a synthetic object with status "error" and
     * a readable message.
     */
    private fun parseJson(raw: String): JSONObject {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            return JSONObject().put("status", "error").put("message", "empty_response")
        }
        return try {
            JSONObject(trimmed)
        } catch (_: Exception) {
            // Try the outermost {...} block, otherwise report the body stripped of markup
            val start = trimmed.indexOf('{')
            // Spans from the first '{' to the last '}', which recovers JSON that has text printed
            // around it.
            val end = trimmed.lastIndexOf('}')
            if (start >= 0 && end > start) {
                try {
                    JSONObject(trimmed.substring(start, end + 1))
                } catch (_: Exception) {
                    // Tags become spaces and runs of whitespace collapse to one space, then the
                    // result is cut to 220 characters, so an HTML error page yields a short
                    // message.
                    JSONObject().put("status", "error").put(
                        "message",
                        trimmed.replace("<[^>]*>".toRegex(), " ")
                            .replace("\\s+".toRegex(), " ")
                            .trim()
                            .take(220)
                    )
                }
            } else {
                JSONObject().put("status", "error").put(
                    "message",
                    trimmed.replace("<[^>]*>".toRegex(), " ")
                        .replace("\\s+".toRegex(), " ")
                        .trim()
                        .take(220)
                )
            }
        }
    }

    /**
     * Checked in order: HTTP failure, then an explicit status string (any value, lowercased, so
     * "Creating" becomes "creating"), then "result", then "statusCode".
     */
    private fun normalizeStatus(root: JSONObject, httpSuccess: Boolean): String {
        if (!httpSuccess) return "error"
        val status = root.optString("status").trim().lowercase(Locale.US)
        if (status.isNotBlank()) return status

        if (root.has("result")) {
            val result = root.opt("result")
            val success = when (result) {
                is Boolean -> result
                is Number -> result.toInt() == 1
                is String -> result.trim().lowercase(Locale.US) in SUCCESS_VALUES
                else -> false
            }
            return if (success) "success" else "error"
        }

        val statusCode = root.optInt("statusCode", 0)
        // A missing statusCode reads as 0 and gives "error"; 201 gives "success".
        return if (statusCode in 200..299) "success" else "error"
    }

    /**
     * Only the root is searched, taking the first non-blank of the message-like keys in this
     * order.
     */
    private fun readMessage(root: JSONObject): String {
        return firstNotBlank(
            root.optString("message"),
            root.optString("mens"),
            root.optString("mensagem"),
            root.optString("erro"),
            root.optString("error"),
            root.optString("detail")
        )
    }

    /**
     * The "creating" and "busy" statuses are always retryable. Otherwise the check is a substring
     * search over the lowercased message and warning together: "Request Timeout" matches
     * "timeout".
     */
    private fun isRetryable(status: String, message: String, warning: String = ""): Boolean {
        if (status in setOf("creating", "busy")) return true
        val text = "$message $warning".lowercase(Locale.US)
        return text.contains("database_busy") ||
            text.contains("database is locked") ||
            text.contains("busy") ||
            text.contains("criacao") ||
            text.contains("criação") ||
            text.contains("aguarde") ||
            text.contains("propagat") ||
            text.contains("timeout") ||
            text.contains("network")
    }

    /**
     * Each value is trimmed and nulls count as empty. The first non-blank trimmed value is
     * returned, or "" if every value is blank.
     */
    private fun firstNotBlank(vararg values: String?): String {
        for (value in values) {
            val cleaned = value?.trim().orEmpty()
            if (cleaned.isNotBlank()) return cleaned
        }
        return ""
    }
}
