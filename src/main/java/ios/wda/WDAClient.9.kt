package ios.wda

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger

class WDAClient(
    private val baseUrl: String,
    private val logger: Logger,
) {
    /**
     * A call that cannot connect within 5 s, or stalls for 10 s while reading or writing, throws
     * and ends up as Err.
     */
    private val httpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()

    private val mapper =
        jacksonObjectMapper().apply {
            // Extra fields in WDA replies are ignored, and unknown enum strings become null rather
            // than failing the parse.
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)

            // Register our custom no-arg constructor converter
            setAnnotationIntrospector(NoArgsConstructorConverter())
        }

    // Session tracking
    private var sessionId: String? = null
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Execute a WDA request with full response tracking and error reporting
     */
    private inline fun <reified T : Any> executeRequest(
        endpoint: String,
        method: String,
        data: Any?,
        requiresSession: Boolean,
    ): Result<T, Throwable> =
        try {
            // Every request is scoped to the current session; with no session id this returns Err
            // before any network call.
            val currentSessionId =
                sessionId ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))

            // The endpoint is appended straight after the session id, so it must begin with "/":
            // session "abc" plus "/element/7/displayed" gives "/session/abc/element/7/displayed".
            val finalEndpoint = "/session/$currentSessionId$endpoint"

            val url = "$baseUrl$finalEndpoint"
            val requestBuilder = Request.Builder().url(url)

            val requestBody: RequestBody? =
                data?.let {
                    val payload = it
                    mapper.writeValueAsString(payload).toRequestBody(JSON)
                }

            // The method is matched case-insensitively; anything other than GET, POST or DELETE is
            // rejected before any request is sent.
            when (method.uppercase()) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }

            val request = requestBuilder.build()

            // The body can be read only once, so it is kept as a string and reused for logging,
            // error parsing and value parsing; use closes the response afterwards.
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""

                // Comprehensive request/response logging using trimIndent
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
                """.trimIndent(),
                )

                if (!response.isSuccessful) {
                    // Non-2xx responses return Err built from the body and are never parsed as
                    // values.
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err(error)
                }

                // Handle empty response
                if (responseBodyString.isBlank()) {
                    // A successful empty body maps to Unit, which is the result Unit calls such as
                    // tapCoordinates expect.
                    @Suppress("UNCHECKED_CAST")
                    return Ok(Unit as T)
                }

                // Try WDAResponse format first, then direct parsing
                try {
                    val wdaResponse = mapper.readValue<WDAResponse>(responseBodyString)
                    // WDA wraps results in a "value" field; a non-null value is returned as the
                    // result.
                    when (wdaResponse.value) {
                        null -> {
                            // Value is explicitly null
                            try {
                                // With a null or absent "value", the whole body is tried as T,
                                // then as a map whose "value" entry or whole map becomes the
                                // result.
                                val value = mapper.readValue<T>(responseBodyString)
                                Ok(value)
                            } catch (e2: Exception) {
                                try {
                                    val responseMap = mapper.readValue<Map<String, Any?>>(responseBodyString)
                                    when (val value = responseMap["value"]) {
                                        null -> {
                                            @Suppress("UNCHECKED_CAST")
                                            Ok(responseMap as T)
                                        }
                                        else -> {
                                            @Suppress("UNCHECKED_CAST")
                                            Ok(value as T)
                                        }
                                    }
                                } catch (e3: Exception) {
                                    logger.error("Failed to parse WDA response: $responseBodyString", e3)
                                    Err(Exception("Failed to parse WDA response: ${e3.message}"))
                                }
                            }
                        }
                        else -> {
                            @Suppress("UNCHECKED_CAST")
                            Ok(wdaResponse.value as T)
                        }
                    }
                } catch (e: Exception) {
                    // Fallback to direct parsing
                    try {
                        // Reached when the body does not fit the WDAResponse shape; the same two
                        // fallbacks apply.
                        val value = mapper.readValue<T>(responseBodyString)
                        Ok(value)
                    } catch (e2: Exception) {
                        try {
                            val responseMap = mapper.readValue<Map<String, Any?>>(responseBodyString)
                            when (val value = responseMap["value"]) {
                                null -> {
                                    @Suppress("UNCHECKED_CAST")
                                    Ok(responseMap as T)
                                }
                                else -> {
                                    @Suppress("UNCHECKED_CAST")
                                    Ok(value as T)
                                }
                            }
                        } catch (e3: Exception) {
                            logger.error("Failed to parse WDA response: $responseBodyString", e3)
                            Err(Exception("Failed to parse WDA response: ${e3.message}"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Network, timeout and serialization exceptions come back as Err instead of being
            // thrown.
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }

    /**
     * Check if element is displayed
     */
    fun isElementDisplayed(elementId: String): Result<Boolean, Throwable> =
        executeRequest(
            endpoint = "/element/$elementId/displayed",
            method = "GET",
            data = null,
            requiresSession = true,
        )

    /**
     * Tap at coordinates
     */
    fun tapCoordinates(
        x: Double,
        y: Double,
    ): Result<Unit, Throwable> {
        logger.debug("Tapping at coordinates ($x, $y)")
        val body = mapOf("x" to x, "y" to y)
        return executeRequest(
            endpoint = "/wda/tap/0",
            method = "POST",
            data = body,
            requiresSession = true,
        )
    }
}
