package ios.wda

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlin.text.isBlank
import kotlin.text.trimIndent

class WDAClient(
    private val baseUrl: String,
    private val logger: Logger,
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(1500, TimeUnit.MILLISECONDS)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .writeTimeout(1500, TimeUnit.MILLISECONDS)
        .build(),
    private val mapper: ObjectMapper = ObjectMapper(),
) {
    private var sessionId: String? = null
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null

    companion object {
        private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    fun takeScreenshot(): Result<ByteArray, Throwable> {
        logger.debug("Taking screenshot")
        return executeRequest<String>("/screenshot", "GET")
            .andThen { base64String ->
                try {
                    Ok(Base64.getDecoder().decode(base64String))
                } catch (e: IllegalArgumentException) {
                    // Malformed Base64 becomes an Err, not an exception.
                    Err(Exception("Failed to decode Base64 screenshot", e))
                }
            }
    }

    fun startScreenRecording(): Result<String, Throwable> {
        logger.debug("Starting screen recording")
        return executeRequest<Map<String, Any>>("/wda/screen/record", "POST")
            .andThen { response ->
                val recordingId = response["recordingId"] as? String
                    ?: return Err(Exception("No recording ID in response"))
                Ok(recordingId)
            }
    }

    // Sends a request to WDA and unwraps the "value" field of the JSON response,
    // falling back to parsing the whole body when there is no such field.
    private inline fun <reified T> executeRequest(
        endpoint: String,
        method: String,
        requiresSession: Boolean = true,
        data: Any? = null,
    ): Result<T, Throwable> {
        // Any exception, including timeouts and serialization errors, ends up as an Err instead of
        // being thrown.
        return try {
            val finalEndpoint = if (requiresSession) {
                // Session endpoints are prefixed with "/session/{id}"; without a session this
                // fails before any network call.
                val currentSessionId = sessionId
                    ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
                "/session/$currentSessionId$endpoint"
            } else {
                endpoint
            }
            val url = baseUrl + finalEndpoint
            val requestBuilder = Request.Builder().url(url)
            val jsonBody: String? = data?.let { mapper.writeValueAsString(it) }
            val requestBody: RequestBody? = jsonBody?.toRequestBody(JSON)

            when (method.uppercase()) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }

            val request = requestBuilder.build()
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""
                // At debug level every body is logged in full, including base64 screenshots.
                logger.debug(
                    """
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
                """.trimIndent()
                )

                if (!response.isSuccessful) {
                    // A non-2xx response returns its parsed error and never reaches the body
                    // parsing below.
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err(error)
                }

                if (responseBodyString.isBlank()) {
                    // A blank success body yields Unit whatever T is; the cast is unchecked, so a
                    // caller expecting another type only sees the mismatch where it uses the
                    // value.
                    return Ok(Unit as T)
                }

                try {
                    val wdaResponse = mapper.readValue<WDAResponse<T>>(responseBodyString)
                    val value = wdaResponse.value
                    // A missing or JSON-null "value" falls through to parsing the whole body as T.
                    if (value != null) {
                        Ok(value)
                    } else {
                        try {
                            Ok(mapper.readValue<T>(responseBodyString))
                        } catch (e2: Exception) {
                            try {
                                val map = mapper.readValue<Map<String, Any>>(responseBodyString)
                                val mapValue = map["value"]
                                if (mapValue != null) {
                                    // Unchecked cast: whatever type "value" holds is handed back
                                    // as T.
                                    Ok(mapValue as T)
                                } else {
                                    Ok(map as T)
                                }
                            } catch (e3: Exception) {
                                logger.error("Failed to parse WDA response: $responseBodyString", e3)
                                Err(Exception("Failed to parse WDA response: ${e3.message}"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // If the body does not fit WDAResponse<T>, the same fallback chain runs: parse
                    // as T, then as a map, returning its "value" entry or the whole map.
                    try {
                        Ok(mapper.readValue<T>(responseBodyString))
                    } catch (e2: Exception) {
                        try {
                            val map = mapper.readValue<Map<String, Any>>(responseBodyString)
                            val mapValue = map["value"]
                            if (mapValue != null) {
                                Ok(mapValue as T)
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
        } catch (e: Exception) {
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
    }

}
