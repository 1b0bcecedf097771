package ios.wda

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger

/**
 * Client for a WDA HTTP server. Calls made while sessionId is null fail fast when they need a
 * session. Request and parse failures come back as Err rather than being thrown.
 */
class WDAClient(
    private val baseUrl: String,
    private val logger: Logger,
    private val port: Int = 8100
) {
    
    private val httpClient: OkHttpClient
    private val mapper = jacksonObjectMapper()
    private var sessionId: String? = null
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null
    
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
    
    /**
     * This endpoint is session-scoped, so it returns Err until sessionId is set.
     */
    fun dismissKeyboard(): Result<Unit, Throwable> {
        logger.debug("Dismissing keyboard")
        return executeRequest("/wda/keyboard/dismiss", method = "POST")
    }

    fun setLocation(latitude: Double, longitude: Double): Result<Unit, Throwable> {
        logger.debug("Setting location to ($latitude, $longitude)")
        val locationData = mapOf("latitude" to latitude, "longitude" to longitude)
        
        // Note: This endpoint doesn't need a session
        return executeRequest("/wda/simulator/location", method = "POST", requiresSession = false, data = locationData)
    }

    /**
     * Type-safe WDA request executor that handles session management and error parsing.
     *
     * @param endpoint The WDA endpoint to request (e.g., "/source")
     * @param method HTTP method (GET, POST, DELETE)
     * @param data Optional request body data
     * @param requiresSession Whether this endpoint requires an active WDA session
     * @return Result containing either the parsed data or an error
     */
    private inline fun <reified T : Any> executeRequest(
        endpoint: String,
        method: String = "GET",
        data: Any? = null,
        requiresSession: Boolean = true
    ): Result<T, Throwable> =
        try {
            // Session endpoints are prefixed, e.g. "/source" with id "abc" becomes
            // "/session/abc/source".
            val finalEndpoint = if (requiresSession) {
                // The return in the elvis exits executeRequest, so no HTTP call is made without a
                // session.
                sessionId?.let { currentSessionId ->
                    "/session/$currentSessionId$endpoint"
                } ?: return Err(
                    Exception("No active WDA session for endpoint: $endpoint")
                )
            } else {
                endpoint
            }

            val url = "$baseUrl$finalEndpoint"
            val requestBuilder = Request.Builder().url(url)
            
            val requestBody = data?.let {
                val json = mapper.writeValueAsString(it)
                json.toRequestBody(JSON)
            }
            
            // Matching is case-insensitive. Any other method returns Err before a request is
            // built.
            val request = when (method.uppercase()) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post((requestBody ?: "{}".toRequestBody(JSON)))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }.build()

            httpClient.newCall(request).execute().use { response ->
                // Extract response body
                val responseBody = response.body?.string() ?: ""

                logger.debug("""
                    WDA Request Details:
                    URL: $url
                    Method: $method
                    Headers: ${request.headers}
                    Body: ${data?.let { mapper.writeValueAsString(it) }}
                    
                    Response Details:
                    Status Code: ${response.code}
                    Headers: ${response.headers}
                    Body: $responseBody
                    
                    Session State:
                    Active: $isSessionActive
                    ID: $sessionId
                    Current Bundle: $currentBundleId
                """.trimIndent())

                // Non-2xx responses skip body parsing entirely; the error is built from the raw
                // text.
                if (!response.isSuccessful) {
                    val error = parseWDAError(responseBody)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err(error)
                }

                // Handle empty response body
                if (responseBody.isBlank()) {
                    // T is reified, so this cast is checked. A blank body for any T other than
                    // Unit throws ClassCastException, which the outer catch turns into Err.
                    @Suppress("UNCHECKED_CAST")
                    return Ok(Unit as T)
                }

                // Try to parse as JSON
                try {
                    // Try with WDAResponse<T> first
                    val wdaResponse = mapper.readValue(responseBody, object : TypeReference<WDAResponse<T>>() {})
                    // WDA wraps payloads in "value". A null or absent value falls through to
                    // parsing the whole body as T.
                    if (wdaResponse.value != null) {
                        @Suppress("UNCHECKED_CAST")
                        return Ok(wdaResponse.value as T)
                    } else {
                        try {
                            // Try direct parsing to customized object
                            val result = mapper.readValue(responseBody, object : TypeReference<T>() {})
                            return Ok(result)
                        } catch (e: Exception) {
                            try {
                                // Try extracting from generic map if direct parse fails
                                val map = mapper.readValue(responseBody, object : TypeReference<Map<String, Any>>() {})
                                @Suppress("UNCHECKED_CAST")
                                val value = map["value"]
                                // The map's "value" entry is used, or the whole map when that
                                // entry is null. A body that is not a JSON object fails here and
                                // returns Err.
                                return Ok((value ?: map) as T)
                            } catch (mapEx: Exception) {
                                logger.error("Failed to parse WDA response: $responseBody", mapEx)
                                return Err(Exception("Failed to parse WDA response: ${mapEx.message}"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Try direct value parse if above fails
                    try {
                        val result = mapper.readValue(responseBody, object : TypeReference<T>() {})
                        return Ok(result)
                    } catch (innerEx: Exception) {
                        // Try extracting from generic map as last resort
                        try {
                            val map = mapper.readValue(responseBody, object : TypeReference<Map<String, Any>>() {})
                            @Suppress("UNCHECKED_CAST")
                            val value = map["value"]
                            return Ok((value ?: map) as T)
                        } catch (mapEx: Exception) {
                            logger.error("Failed to parse WDA response: $responseBody", mapEx)
                            return Err(Exception("Failed to parse WDA response: ${mapEx.message}"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Network failures and failed casts of T end up here, so callers always get a Result.
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
}
