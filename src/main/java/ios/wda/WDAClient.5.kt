package ios.wda

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.collections.emptyList
import kotlin.text.isBlank
import kotlin.text.trimIndent

/**
 * Client for a WebDriverAgent HTTP server. Failures come back as Err values, including HTTP
 * errors, bad replies and thrown exceptions.
 */
class WDAClient(private val baseUrl: String) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    private val httpClient = OkHttpClient()
    private val mapper = ObjectMapper()
    /**
     * While this is null, every request that needs a session returns Err without touching the
     * network.
     */
    private var sessionId: String? = null
    private var isSessionActive = false
    private var currentBundleId: String? = null

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Runs under the session path, so it returns Err when no session is held.
     */
    fun launchApp(bundleId: String, arguments: List<String> = emptyList()): Result<Unit, Throwable> {
        logger.info("Launching app: $bundleId")
        val body = mapOf(
            "bundleId" to bundleId
        )
        return executeRequest<Unit>("/wda/apps/launch", "POST", body)
    }

    // Sends a request to WDA; the reply is read as a WDA envelope, then as the bare type, then as the "value" entry of a map
    private inline fun <reified T> executeRequest(endpoint: String, method: String, data: Any? = null, requiresSession: Boolean = true): Result<T, Throwable> {

        return try {
            var finalEndpoint = endpoint

            // With session id "abc", "/wda/apps/launch" becomes "/session/abc/wda/apps/launch".
            if (requiresSession) {
                val currentSessionId = sessionId
                    ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
                finalEndpoint = "/session/$currentSessionId$endpoint"
            }

            val url = "${baseUrl}$finalEndpoint"
            
            val requestBuilder = Request.Builder()
                .url(url)
                
            // Stays null when there is no data. OkHttp's post requires a body, so POST falls back
            // to "{}", while DELETE may go out bodiless. Unsupported methods return Err before any
            // call is made.
            val body = data?.let {
                mapper.writeValueAsString(it).toRequestBody(JSON)
            }

            // Execute the request based on method
            when (method.uppercase()) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(body ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(body)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }
            
            val request = requestBuilder.build()
            // use closes the response on every path. The returns inside the lambda exit
            // executeRequest itself, because the function is inline.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""

                // Logs full request and response bodies at debug level.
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
                    Body: $responseBody
                    
                    Session State:
                    Active: $isSessionActive
                    ID: $sessionId
                    Current Bundle: $currentBundleId
                """.trimIndent()
                )

                if (!response.isSuccessful) {
                    val error = parseWDAError(responseBody)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err<Throwable>(error)
                }

                // Handle empty response body
                if (responseBody.isBlank()) {
                    // A blank successful body counts as success and yields Unit whatever T is. The
                    // cast is unchecked under erasure.
                    return Ok(Unit as T)
                }

                try {
                    // First try to parse as WDAResponse
                    val wdaResponse = mapper.readValue(responseBody, object : TypeReference<WDAResponse<T>>() {})
                    when {
                        // If the envelope's value is null, the direct parse below is tried next.
                        wdaResponse.value != null -> Ok(wdaResponse.value)
                        else -> {
                            try {
                                // Try parsing as the requested type directly
                                Ok(mapper.readValue(responseBody, object : TypeReference<T>() {}))
                            } catch (e2: Exception) {
                                try {
                                    // If that fails, take the "value" entry of a map, or the map itself
                                    val simpleValue = mapper.readValue(responseBody, object : TypeReference<Map<String, Any>>() {})
                                    val value = simpleValue["value"]
                                    // A reply without "value", such as {"a":1}, returns the whole
                                    // map.
                                    if (value != null) Ok(value as T) else Ok(simpleValue as T)
                                } catch (e3: Exception) {
                                    logger.error("Failed to parse WDA response: $responseBody", e3)
                                    Err(Exception("Failed to parse WDA response: ${e3.message}"))
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // This is the same fallback chain, for when the envelope parse throws.
                    try {
                        // Try parsing as the requested type directly if WDAResponse fails
                        Ok(mapper.readValue(responseBody, object : TypeReference<T>() {}))
                    } catch (e2: Exception) {
                        try {
                            // If that fails, take the "value" entry of a map, or the map itself
                            val simpleValue = mapper.readValue(responseBody, object : TypeReference<Map<String, Any>>() {})
                            val value = simpleValue["value"]
                            if (value != null) Ok(value as T) else Ok(simpleValue as T)
                        } catch (e3: Exception) {
                            logger.error("Failed to parse WDA response: $responseBody", e3)
                            Err(Exception("Failed to parse WDA response: ${e3.message}"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err<Throwable>(e)
        }
    }

    fun getAppState(bundleId: String): Result<Int, Throwable> {
        val result = executeRequest<Map<String, Any>>("/wda/apps/state/$bundleId", "GET", requiresSession = false)
        // The "value" entry must be a Number. Other types or absence give Err. toInt truncates, so
        // 4.0 becomes 4.
        return result.andThen { response ->
            val state = (response["value"] as? Number)?.toInt()
            if (state != null) Ok(state) else Err(Exception("Failed to get app state"))
        }
    }

}
