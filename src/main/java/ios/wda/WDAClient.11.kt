package ios.wda

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory

/**
 * Client for interacting with WebDriverAgent.
 * Implements session management and command execution for iOS automation.
 */
class WDAClient(
    host: String = "localhost",
    port: Int = Constants.DEFAULT_WDA_PORT,
) {
    private val logger = LoggerFactory.getLogger(WDAClient::class.java)
    /**
     * While this is null, every request with requiresSession = true fails without contacting the
     * server.
     */
    private var sessionId: String? = null

    private val baseUrl = "http://$host:$port"

    /**
     * Connect and read timeouts share one value in seconds.
     */
    private val httpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.SECONDS)
            .followRedirects(true)
            .addInterceptor { chain ->  // Add request logging
                val request = chain.request()
                logger.debug("WDA Request: ${request.method} ${request.url}")
                logger.debug("Headers: ${request.headers}")
                request.body?.let { body ->
                    val buffer =
                        okio.Buffer().also {
                            // The body is written once into a scratch buffer for logging and again
                            // when the call is sent, so it must be writable twice. Bodies built
                            // from strings in this class are.
                            body.writeTo(it)
                        }
                    logger.debug("Body: ${buffer.readUtf8()}")
                }

                chain.proceed(request)
            }.build()

    private val mapper = ObjectMapper()
    private var isSessionActive = false
    private var currentBundleId: String? = null

    /**
     * Duration is in seconds and is passed to the server unchanged.
     */
    fun longPress(
        x: Double,
        y: Double,
        duration: Double,
    ): Result<Unit, Throwable> {
        logger.debug("Long pressing at ($x, $y) for $duration seconds")
        return executeRequest(
            endpoint = "/wda/touchAndHold",
            method = "POST",
            data =
                mapOf(
                    "x" to x,
                    "y" to y,
                    "duration" to duration,
                ),
        )
    }

    fun swipe(
        startX: Double,
        startY: Double,
        endX: Double,
        endY: Double,
        duration: Double,
    ): Result<Unit, Throwable> {
        logger.debug("Swiping from ($startX, $startY) to ($endX, $endY)")
        return executeRequest(
            endpoint = "/wda/dragfromtoforduration",
            method = "POST",
            data =
                mapOf(
                    "fromX" to startX,
                    "fromY" to startY,
                    "toX" to endX,
                    "toY" to endY,
                    "duration" to duration,
                ),
        )
    }

    /**
     * T is reified so Jackson's readValue keeps the target type at runtime.
     */
    private inline fun <reified T> executeRequest(
        endpoint: String,
        method: String,
        data: Any? = null,
        requiresSession: Boolean = true,
    ): Result<T, Throwable> =
        try {
            val finalEndpoint =
                if (requiresSession) {
                    // The return inside let leaves executeRequest itself because the function is
                    // inline, so a missing session yields Err before any request is built. With
                    // sessionId "abc", "/wda/touchAndHold" becomes
                    // "/session/abc/wda/touchAndHold".
                    sessionId?.let { "/session/$it$endpoint" }
                        ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
                } else {
                    endpoint
                }

            val url = "$baseUrl$finalEndpoint"
            val requestBuilder = Request.Builder().url(url)

            val requestBody =
                data?.let {
                    mapper.writeValueAsString(it).toRequestBody(JSON)
                }

            // The method is matched case-insensitively. POST without data sends "{}", DELETE
            // without data sends no body, and any other method is rejected before a network call.
            when (method.uppercase()) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }

            val request = requestBuilder.build()

            // use closes the response on every path, including the early returns below.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""

                // Log full response details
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
                """.trimIndent(),
                )

                // Non-2xx responses become Err even when the body is valid JSON.
                if (!response.isSuccessful) {
                    val errorMessage = parseWDAError(responseBody)
                    logger.error(
                        "WDA Request Failed: HTTP ${response.code} to $url. Error: $errorMessage",
                    )
                    return Err(errorMessage)
                }

                // Handle empty response
                if (responseBody.isBlank()) {
                    // A successful blank body is treated as Unit. Because T is reified, the cast
                    // is checked, so a caller expecting another type gets an Err from the outer
                    // catch.
                    return Ok(Unit as T) // Return Unit for empty responses
                }

                // Parse response based on type
                try {
                    // Parsing falls back in this order: the "value" field of the wrapper, then the
                    // whole body as T, then the body as a map (its "value" entry if present, else
                    // the whole map).
                    when (val wdaResponse = mapper.readValue<WDAResponse<T>>(responseBody)) {
                        else -> {
                            // Try to parse as T directly or as value field
                            when (wdaResponse.value) {
                                null -> {
                                    try {
                                        Ok(mapper.readValue<T>(responseBody))
                                    } catch (e: Exception) {
                                        // If that fails, try parsing as Map.value
                                        try {
                                            val map = mapper.readValue<Map<String, Any>>(responseBody)
                                            map["value"]?.let {
                                                Ok(it as T)
                                            } ?: Ok(map as T)
                                        } catch (e3: Exception) {
                                            logger.error("Failed to parse WDA response: $responseBody", e3)
                                            Err(Exception("Failed to parse WDA response: ${e3.message}"))
                                        }
                                    }
                                }
                                else -> Ok(wdaResponse.value)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // If parsing fails, try to return raw response as T
                    try {
                        Ok(mapper.readValue<T>(responseBody))
                    } catch (e2: Exception) {
                        // Last resort - try parsing as Map
                        try {
                            val map = mapper.readValue<Map<String, Any>>(responseBody)
                            map["value"]?.let {
                                Ok(it as T)
                            } ?: Ok(map as T)
                        } catch (e3: Exception) {
                            logger.error("Failed to parse WDA response: $responseBody", e3)
                            Err(Exception("Failed to parse WDA response: ${e3.message}"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Network, serialization and cast failures all end here as Err, so callers never see a
            // thrown exception.
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
