package ios.wda

import com.fasterxml.jackson.annotation.JsonInclude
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
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger

/**
 * Client for interacting with Apple's WebDriverAgent
 */
class WDAClient(
    private val addr:String = "http://127.0.0.1",
    private val port: Int,
    private val logger: Logger
) {

    /**
     * Null fields are left out of request bodies, and unknown response fields make parsing fail,
     * so a reply with extra keys skips the wrapper and goes to the fallbacks below.
     */
    private val mapper = jacksonObjectMapper().apply {
        setSerializationInclusion(JsonInclude.Include.NON_NULL)
        enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    }

    private var sessionId: String? = null

    private var isSessionActive: Boolean = false

    private var currentBundleId: String? = null

    private val baseUrl = "$addr:$port"

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Internal request builder with error handling and logging */
    private inline fun <reified T> executeRequest(
        endpoint: String,
        method: String = "GET",
        data: Any? = null,
        requiresSession: Boolean
    ): Result<T, Throwable> = try {
        // Session endpoints are sent as "/session/<id><endpoint>", so endpoint must start with
        // "/". With no session id, Err is returned before any network call.
        val finalEndpoint = if (requiresSession) {
            val currentSessionId = sessionId
                ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
            "/session/$currentSessionId$endpoint"
        } else endpoint

        val url = "$baseUrl$finalEndpoint"
        val requestBuilder = Request.Builder().url(url)

        // Prepare request body
        val requestBody = data?.let {
            mapper.writeValueAsString(it)
                .toRequestBody(JSON)
        }

        // Set method and body
        when (method.uppercase()) {
            "GET" -> requestBuilder.get()
            "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
            "DELETE" -> requestBuilder.delete(requestBody)
            else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
        }

        // POST always has a body: "{}" when data is null, because OkHttp needs a body for POST.
        // DELETE may be sent without one.
        val request = requestBuilder.build()

        // Execute request and handle response
        httpClient.newCall(request).execute().use { response ->
            val responseBodyString = response.body?.string().orEmpty()

            // Log details
            logger.debug(
                """
                    |WDA Request Details:
                    |URL: $url
                    |Method: $method
                    |Headers: ${request.headers}
                    |Body: ${data?.let { mapper.writeValueAsString(it) }}
                    |
                    |Response Details:
                    |Status Code: ${response.code}
                    |Headers: ${response.headers}
                    |Body: $responseBodyString
                    |
                    |Session State:
                    |Active: $isSessionActive
                    |ID: $sessionId
                    |Current Bundle: $currentBundleId
                """.trimMargin()
            )

            // A non-2xx reply is turned into an error by parseWDAError, and its body is never
            // parsed as T.
            if (!response.isSuccessful) {
                val error = parseWDAError(responseBodyString)
                logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                return Err(error)
            }

            // A blank success body is returned as Unit, so endpoints that reply with nothing
            // should be called with T = Unit.
            return if (responseBodyString.isBlank()) {
                @Suppress("UNCHECKED_CAST")
                Ok(Unit as T)
            } else {
                try {
                    // First try to parse as WDAResponse
                    val wdaResponse: WDAResponse<T> = mapper.readValue(responseBodyString)
                    // A null or missing "value" does not count as a result; the body is parsed
                    // again as T.
                    if (wdaResponse.value != null) {
                        Ok(wdaResponse.value)
                    } else {
                        // If no value, try to parse the whole response as T
                        try {
                            Ok(mapper.readValue<T>(responseBodyString))
                        } catch (e: Exception) {
                            // If that fails, try to parse as generic Map and extract value
                            try {
                                // This is the last fallback, and its casts to T are not checked
                                // against the map's contents.
                                val map: Map<String, Any> = mapper.readValue(responseBodyString)
                                if (map["value"] != null) {
                                    Ok(map["value"] as T)
                                } else {
                                    Ok(map as T)
                                }
                            } catch (e2: Exception) {
                                logger.error("Failed to parse WDA response: $responseBodyString", e2)
                                Err(Exception("Failed to parse WDA response: ${e2.message}"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // If parsing as WDAResponse fails, try to parse as T directly
                    try {
                        Ok(mapper.readValue<T>(responseBodyString))
                    } catch (e2: Exception) {
                        // If that fails, try to parse as generic Map and extract value
                        try {
                            val map: Map<String, Any> = mapper.readValue(responseBodyString)
                            if (map["value"] != null) {
                                Ok(map["value"] as T)
                            } else {
                                Ok(map as T)
                            }
                        } catch (e3: Exception) {
                            logger.error("Failed to parse WDA response: $responseBodyString", e3)
                            Err(Exception("Failed to parse WDA response: ${e3.message}"))
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Catch any unexpected errors during execution
        logger.error("WDA request execution failed for endpoint: $endpoint", e)
        // Timeouts, I/O and serialization errors all end up as Err, so this method does not throw
        // them.
        Err(e)
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

}

// Data Models
data class WDAResponse<T>(
    val value: T? = null,
    val sessionId: String? = null,
    val status: Int = 0
)

data class SwipeParams(
    val fromX: Int,
    val fromY: Int,
    val toX: Int,
    val toY: Int,
    val duration: Double = 1.0
)
