package ios.wda

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory
import java.util.Base64
import java.util.Locale

class WDAClient(
    baseHost: String = "localhost",
    port: Int = 8100) {

    private companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    // Base URL of the WebDriverAgent server
    private val baseUrl: String = "http://$baseHost:$port"
    private val logger = LoggerFactory.getLogger(WDAClient::class.java)
    private val httpClient = OkHttpClient()
    private val mapper = ObjectMapper().findAndRegisterModules()

    private var sessionId: String? = null
    private var isSessionActive = false
    private var currentBundleId: String? = null

    /**
     * Resets WDA state to recover from accessibility issues
     * This is especially useful when WDA gets stuck with driver accessibility problems
     */
    fun resetWDAState(): Result<Unit, Throwable> {
        logger.info("Resetting WDA state to recover from accessibility issues")

        return try {
            // Preserve the current bundle ID (or use a safe default)
            val bundleIdToPreserve = currentBundleId ?: "com.apple.Preferences"
            logger.debug("Preserving bundle ID for session reset: $bundleIdToPreserve")

            // Step 1: Clear current state
            deleteSession()

            // Step 2: Wait for system to stabilize
            Thread.sleep(1000)
            logger.debug("Cleared WDA session to reset accessibility state")

            // Step 3: Create a new session with the preserved bundle ID
            Thread.sleep(2000) // Wait for WDA to stabilize
            val r = createSession(bundleIdToPreserve)
            val result = if (r.isOk) {
                logger.info("Successfully reset WDA state with bundle ID: $bundleIdToPreserve")
                Ok(Unit)
            } else {
                Err(Exception("Failed to create session after WDA reset: ${r.error}"))
            }
            result
        } catch (e: Exception) {
            logger.error("Failed to reset WDA state", e)
            Err(e)
        }
    }

    fun stopScreenRecording(recordingId: String): Result<ByteArray, Throwable> {
        logger.debug("Stopping screen recording: $recordingId")
        val endpoint = "/wda/screen/record/$recordingId"
        val method = "DELETE"

        // Fallback parsing for responses that are not wrapped in a WDA response object
        fun parseUnwrapped(responseBodyString: String): Result<String, Throwable> =
            try {
                Ok(mapper.readValue<String>(responseBodyString))
            } catch (e: Exception) {
                try {
                    val map = mapper.readValue<Map<String, Any>>(responseBodyString)
                    val value = map["value"]
                    if (value != null) Ok(value as String) else Ok(map as String)
                } catch (e3: Exception) {
                    logger.error("Failed to parse WDA response: $responseBodyString", e3)
                    Err(Exception("Failed to parse WDA response: ${e3.message}"))
                }
            }

        // Network failures and cast failures inside this block become Err here instead of
        // escaping.
        val result: Result<String, Throwable> = try {
            val currentSessionId = sessionId
            if (currentSessionId == null) {
                Err(Exception("No active WDA session for endpoint: $endpoint"))
            } else {
                // Recording endpoints live under the session path, so a session must already
                // exist.
                val url = "$baseUrl/session/$currentSessionId$endpoint"
                val requestBuilder = Request.Builder().url(url)
                val requestBody: RequestBody? = null
                val methodSupported = when (method.uppercase(Locale.ROOT)) {
                    "GET" -> { requestBuilder.get(); true }
                    "POST" -> { requestBuilder.post("{}".toRequestBody(JSON)); true }
                    "DELETE" -> { requestBuilder.delete(requestBody); true }
                    else -> false
                }
                if (!methodSupported) {
                    Err(IllegalArgumentException("Unsupported HTTP method: $method"))
                } else {
                    val request = requestBuilder.build()
                    // The use block closes the response even when parsing throws.
                    httpClient.newCall(request).execute().use { response ->
                        val responseBodyString = response.body?.string() ?: ""
                        logger.debug(
                            """
                            WDA Request Details:
                            URL: $url
                            Method: $method
                            Headers: ${request.headers}
                            Body: null
                            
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
                        // Any non-2xx status is turned into an error by parseWDAError before the
                        // body is parsed as data.
                        if (!response.isSuccessful) {
                            val error = parseWDAError(responseBodyString)
                            logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                            Err(error)
                        } else if (responseBodyString.isBlank()) {
                            // Unit is not a String, so this cast fails and is reported by the catch below
                            Ok(Unit as String)
                        } else {
                            try {
                                // WDA normally wraps its payload as {"value": ...}. A null value
                                // or a parse failure falls back to unwrapped parsing.
                                val wdaResponse = mapper.readValue<WDAResponse<String>>(responseBodyString)
                                val value = wdaResponse.value
                                if (value != null) Ok(value) else parseUnwrapped(responseBodyString)
                            } catch (e: Exception) {
                                parseUnwrapped(responseBodyString)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }

        // Decoding runs only on Ok. The basic decoder throws IllegalArgumentException on line
        // breaks or any character outside the Base64 alphabet.
        return result
            .andThen { base64String ->
                try {
                    Ok(Base64.getDecoder().decode(base64String))
                } catch (e: IllegalArgumentException) {
                    Err(Exception("Failed to decode Base64 video", e))
                }
            }
    }

    // === UTILITY AND HELPER METHODS ===

    fun isChannelAlive(): Boolean {
        // Any failure of the device info request, including no server at baseUrl, reports false.
        return getDeviceInfo().isOk
    }

    fun close() {
        // The session is deleted before the client is shut down so the DELETE can still be sent.
        if (sessionId != null) {
            deleteSession() // Clean up the session
        }
        // Gracefully shut down the client's resources
        httpClient.dispatcher.executorService.shutdown()
        // Closes idle pooled connections. Calls already in progress are not cancelled.
        httpClient.connectionPool.evictAll()
    }
}
