package ios.wda

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory

/**
 * Sends JSON requests to a WDA server at baseUrl and returns every outcome as a Result instead of
 * throwing.
 */
class WDAClient(
    private val baseUrl: String,
    private val httpClient: OkHttpClient
) {
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    private val logger = LoggerFactory.getLogger("WDAClient")
    private val mapper = ObjectMapper().registerModule(KotlinModule.Builder().build())

    private var sessionId: String? = null
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null
    fun setOrientation(orientation: String): Result<Unit, Throwable> {
        logger.debug("Setting orientation to: $orientation")
        return executeRequest<Unit>(
            endpoint = "/orientation",
            method = "POST",
            data = mapOf("orientation" to orientation.uppercase())
        )
    }
    /**
     * The keychain endpoint sits outside any session, so it works with no session open.
     */
    fun clearKeychain(): Result<Unit, Throwable> {
        logger.debug("Clearing keychain")
        return executeRequest<Unit>(
            endpoint = "/wda/keychain",
            method = "DELETE",
            requiresSession = false
        )
    }

    private inline fun <reified T> executeRequest(
        endpoint: String,
        method: String = "GET",
        data: Any? = null,
        requiresSession: Boolean = true
    ): Result<T, Throwable> = try {
        // Session endpoints are scoped under the active session id
        val finalEndpoint = if (requiresSession) {
            // With no session, fails before any HTTP call is made.
            val currentSessionId = sessionId ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
            "/session/$currentSessionId$endpoint"
        } else {
            endpoint
        }
        val url = "$baseUrl$finalEndpoint"
        val requestBuilder = okhttp3.Request.Builder().url(url)
        val requestBody: RequestBody? = if (data != null) {
            mapper.writeValueAsString(data).toRequestBody(JSON)
        } else {
            null
        }
        // The method match ignores case, so "delete" works. Anything else fails without sending a
        // request.
        when (method.uppercase()) {
            "GET" -> requestBuilder.get()
            "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
            "DELETE" -> requestBuilder.delete(requestBody)
            else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
        }
        val request = requestBuilder.build()
        // use closes the response on every return path.
        httpClient.newCall(request).execute().use { response: okhttp3.Response ->
            val responseBodyString = response.body?.string().orEmpty()
            logger.debug(
                """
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
                """.trimIndent()
            )
            if (!response.isSuccessful) {
                val error = parseWDAError(responseBodyString)
                logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                return Err(error)
            }
            if (responseBodyString.isBlank()) {
                // An empty body on a successful status counts as success with Unit, whatever T is.
                return Ok(Unit as T)
            }
            try {
                // First tries the usual {"value": ...} envelope. A null value or a parse failure
                // falls through to the formats below.
                val wdaResponse = mapper.readValue<WDAResponse<T>>(responseBodyString)
                if (wdaResponse.value != null) {
                    return Ok(wdaResponse.value)
                }
            } catch (e: Exception) {
                // try the next response format
            }
            try {
                val rawValue = mapper.readValue<T>(responseBodyString)
                return Ok(rawValue)
            } catch (e: Exception) {
                // try the next response format
            }
            try {
                val map = mapper.readValue<Map<String, Any>>(responseBodyString)
                val value = map["value"]
                // Last resort: returns the "value" entry if present, otherwise the whole map, cast
                // unchecked to T.
                return if (value != null) Ok(value as T) else Ok(map as T)
            } catch (e: Exception) {
                logger.error("Failed to parse WDA response: $responseBodyString", e)
                return Err(Exception("Failed to parse WDA response: ${e.message}"))
            }
        }
    } catch (e: Exception) {
        // Network and serialization errors end up here, so this method never throws.
        logger.error("WDA request execution failed for endpoint: $endpoint", e)
        Err(e)
    }
}
