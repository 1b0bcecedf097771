package ios.wda

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory

class WDAClient(
    private val baseUrl: String
) {
    private val logger = LoggerFactory.getLogger(WDAClient::class.java)
    private val httpClient: OkHttpClient
    /**
     * Unknown fields in WDA replies are ignored instead of failing the parse.
     */
    private val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private var sessionId: String? = null
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    init {
        httpClient = OkHttpClient.Builder().build()
    }

    fun deleteSession(): Result<Unit, Throwable> {
        // Having no session counts as success, so calling this twice is harmless.
        val currentSessionId = sessionId ?: run {
            logger.warn("No active session to delete.")
            return Ok(Unit)
        }

        logger.info("Deleting WDA session: $currentSessionId")
        val endpoint = "/session/$currentSessionId"

        return executeRequest<Unit>(
            endpoint = endpoint,
            method = "DELETE"
        ).andThen {
            // Local state is cleared only after the DELETE succeeds, so a failed delete keeps the
            // id for a retry.
            sessionId = null
            isSessionActive = false
            currentBundleId = null
            logger.info("WDA session deleted successfully.")
            Ok(Unit)
        }
    }

    fun isSessionValid(): Boolean {
        // This makes a network call to "/status", but only when a session id is present.
        return isSessionActive && sessionId != null && getDeviceInfo().isOk
    }

    fun getCurrentSession(): String? = sessionId

    fun getCurrentBundleId(): String? = currentBundleId

    fun getDeviceInfo(): Result<DeviceInfo, Throwable> {
        logger.debug("Getting device info")
        return executeRequest("/status", method = "GET")
    }

    // Private helper methods
    private inline fun <reified T> executeRequest(
        endpoint: String,
        method: String = "POST",
        requiresSession: Boolean = false,
        data: Any? = null
    ): Result<T, Throwable> {
        return try {
            val finalEndpoint = if (requiresSession) "/session/$sessionId$endpoint" else endpoint
            val url = "$baseUrl$finalEndpoint"

            val requestBuilder = Request.Builder()
                .url(url)

            val jsonBody = data?.let { mapper.writeValueAsString(it) }
            val requestBody = jsonBody?.toRequestBody(JSON)

            // Handle different HTTP methods
            when (method.uppercase()) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }

            val request = requestBuilder.build()

            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""
                logger.debug("""
                    WDA Request Details:
                    URL: $url
                    Method: $method
                    Headers: ${request.headers}
                    Body: $jsonBody
                    
                    Response Details:
                    Status Code: ${response.code}
                    Headers: ${response.headers}
                    Body: $responseBodyString
                    
                    Session State:
                    Active: $isSessionActive
                    ID: $sessionId
                    Current Bundle: $currentBundleId
                """.trimIndent())

                if (!response.isSuccessful) {
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err(error)
                }

                if (responseBodyString.isBlank()) {
                    // With a reified T other than Unit this cast fails, and the outer catch turns
                    // it into an Err, so an empty success body only suits Unit calls.
                    return Ok(Unit as T)
                }

                // Unwrap the {"value": ...} envelope, falling back to the raw body or a plain map
                try {
                    // A parsed envelope with a null "value" falls back to reading the whole body
                    // as T, then as a plain map.
                    val wdaResponse = mapper.readValue<WDAResponse<T>>(responseBodyString)
                    if (wdaResponse.value != null) {
                        Ok(wdaResponse.value)
                    } else {
                        try {
                            Ok(mapper.readValue<T>(responseBodyString))
                        } catch (e2: Exception) {
                            try {
                                val map = mapper.readValue<Map<String, Any?>>(responseBodyString)
                                val value = map["value"]
                                // A map with a non-null "value" yields that value, otherwise the
                                // whole map; both are cast to T.
                                if (value != null) Ok(value as T) else Ok(map as T)
                            } catch (e3: Exception) {
                                logger.error("Failed to parse WDA response: $responseBodyString", e3)
                                Err(Exception("Failed to parse WDA response: ${e3.message}"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Reached when the body doesn't fit the envelope shape; the same two fallbacks
                    // apply.
                    try {
                        Ok(mapper.readValue<T>(responseBodyString))
                    } catch (e2: Exception) {
                        try {
                            val map = mapper.readValue<Map<String, Any?>>(responseBodyString)
                            val value = map["value"]
                            if (value != null) Ok(value as T) else Ok(map as T)
                        } catch (e3: Exception) {
                            logger.error("Failed to parse WDA response: $responseBodyString", e3)
                            Err(Exception("Failed to parse WDA response: ${e3.message}"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Network and I/O failures are returned as Err, never thrown to the caller.
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
    }
}
