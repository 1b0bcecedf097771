package ios.wda

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger

/**
 * The fields must match the JSON keys for the wrapper parse to succeed. Otherwise parsing falls
 * back to the raw value.
 */
data class WDAResponse<T>(
    val sessionId: String,
    val status: Int,
    val value: T?
)

// Helper class for parsing WDA error responses
data class WDAErrorResponse(
    val value: WDAErrorValue
)

// Helper class for the error value in WDA responses
data class WDAErrorValue(
    val error: String?,
    val message: String?,
    val stacktrace: String? = null
)

class WDAClient(
    private val baseUrl: String,
    private val logger: Logger,
    private val httpClient: OkHttpClient,
    private val mapper: ObjectMapper
) {
    private var sessionId: String? = null
    private var isSessionActive = false
    private var currentBundleId: String? = null
    
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }


    /**
     * Terminate an application by its bundle identifier.
     * This is equivalent to:
     * curl -X POST -H "Content-Type: application/json" -d '{"bundleId": "com.example.app"}' "http://localhost:8100/session/{sessionId}/wda/apps/terminate"
     */
    fun terminateApp(bundleId: String): Result<Unit, Throwable> {
        logger.info("Terminating app: $bundleId")
        
        // Uses the default requiresSession = true, so this returns Err while sessionId is null.
        return requestViaWDA(
            endpoint = "/wda/apps/terminate",
            method = "POST",
            data = mapOf("bundleId" to bundleId)
        )
    }

    /**
     * Activate an application by its bundle identifier.
     * This is equivalent to:
     * curl -X POST -H "Content-Type: application/json" -d '{"bundleId": "com.example.app"}' "http://localhost:8100/session/{sessionId}/wda/apps/activate"
     */
    fun activateApp(bundleId: String): Result<Unit, Throwable> {
        logger.info("Activating app: $bundleId")
        
        return requestViaWDA(
            endpoint = "/wda/apps/activate",
            method = "POST",
            data = mapOf("bundleId" to bundleId)
        )
    }

    /**
     * Internal function that handles all WDA requests
     * @param endpoint The endpoint to call (e.g. /apps/launch)
     * @param method HTTP method to use (GET, POST, DELETE)
     * @param data Optional data to send with the request
     * @return Result containing the parsed response value if successful, or an error if failed
     */
    private inline fun <reified T> requestViaWDA(
        endpoint: String,
        method: String,
        data: Any? = null,
        requiresSession: Boolean = true
    ): Result<T, Throwable> {
        try {
            // For session endpoints, ensure we have a session
            if (requiresSession && sessionId == null) {
                // Session endpoints fail fast with Err when no session has been set, and no
                // request is sent.
                return Err(Exception("No active WDA session for endpoint: $endpoint"))
            }
            
            // Construct endpoint URL
            val finalEndpoint = if (requiresSession) {
                "/session/$sessionId$endpoint"
            } else {
                endpoint
            }
            
            val url = "$baseUrl$finalEndpoint"
            val requestBuilder = Request.Builder().url(url)
            
            // Serialize the request data, if any, as JSON
            val requestBody = if (data != null) {
                mapper.writeValueAsString(data).toRequestBody(JSON)
            } else null
            
            // The method name is case-insensitive. An unsupported method returns Err before any
            // network call.
            when (method.uppercase()) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }
            
            val request = requestBuilder.build()
            
            // use closes the response even on the early returns inside.
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""
                
                // Log full request and response details
                logger.debug("""
                    WDA Request Details:
                    URL: $url
                    Method: $method
                    Headers: ${request.headers}
                    Body: ${data?.let { mapper.writeValueAsString(it) }}
                    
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

                // For WDA, an empty response is valid for state-changing operations
                if (responseBodyString.isBlank()) {
                    // T is reified, so this cast is checked at run time. For a non-Unit T it
                    // throws, and the outer catch returns that as an Err.
                    return Ok(Unit as T)
                }

                // First try to parse as a WDAResponse wrapper
                try {
                    val directResponse = mapper.readValue<WDAResponse<T>>(responseBodyString)
                    // A wrapper whose value is null falls through to the raw parse instead of
                    // returning Ok(null).
                    if (directResponse.value != null) {
                        return Ok(directResponse.value)
                    }
                } catch (e: Exception) {
                    // Fall through to the raw value parse below
                }

                // If the wrapper parse fails or has no value, try to parse as a raw value
                try {
                    val rawValue = mapper.readValue<T>(responseBodyString)
                    return Ok(rawValue)
                } catch (e: Exception) {
                    // If that fails, try to parse as a map
                    try {
                        val mapResponse = mapper.readValue<Map<String, Any>>(responseBodyString)
                        // Last fallback returns the "value" entry when present and non-null,
                        // otherwise the whole map.
                        return Ok((mapResponse["value"] ?: mapResponse) as T)
                    } catch (e: Exception) {
                        logger.error("Failed to parse WDA response: $responseBodyString", e)
                        return Err(Exception("Failed to parse WDA response: ${e.message}"))
                    }
                }
            }
        } catch (e: Exception) {
            // IO, serialization and cast failures all end here, so this function reports failure
            // only through Err.
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            return Err(e)
        }
    }

}
