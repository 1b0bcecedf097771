package ios.wda

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import com.github.michaelbull.result.onFailure
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Client for the WebDriverAgent HTTP API.
 *
 * Operations report their outcome as `Result<T, Throwable>` instead of throwing exceptions.
 */
class WDAClient {

    private val baseUrl: String

    private val logger: Logger = LoggerFactory.getLogger(WDAClient::class.java)

    private val mapper: ObjectMapper = jacksonObjectMapper()
        .apply {

            // Allows objects without serializable properties to be written as {} instead of
            // failing.
            configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)

            // Lets WDAResponse ignore any reply fields other than sessionId, status and value.
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }

    /**
     * HTTP client used for all WebDriverAgent requests
     */
    private val httpClient: OkHttpClient
    /**
     * currentBundleId is set by successful activateApp and launchApp and cleared by terminateApp
     * for the same bundle.
     */
    private var sessionId: String? = null
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * One client serves every request. callTimeout caps the whole call at 120 s, on top of the
     * per-phase connect, read and write limits of 120 s each.
     */
    init {
        baseUrl = "http://localhost:8100"

        // Allow both HTTP/2 and HTTP/1.1
        httpClient = OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .build()

    }

    /**
     * Every field is nullable with a default, so a reply missing any of them still decodes.
     */
    data class WDAResponse<T>(
        val sessionId: String? = null,
        val status: Int? = null,
        val value: T? = null
    )

    data class SessionRequest(
        val capabilities: Map<String, Any>
    )

    /**
     * Sends a request to WDA and decodes the reply.
     *
     * Session endpoints are prefixed with the current session id. The result is taken from the
     * "value" field of the reply when present, otherwise from the whole reply body.
     */
    private inline fun <reified T> executeRequest(
        endpoint: String,
        method: String,
        data: Any? = null,
        requiresSession: Boolean = true
    ): Result<T, Throwable> {
        return try {
            // When requiresSession is true and no session id is held, this returns Err before any
            // HTTP call. Otherwise the endpoint is appended to the session path, e.g.
            // "/wda/apps/activate" becomes "/session/<id>/wda/apps/activate".
            val finalEndpoint = if (requiresSession) {
                val currentSessionId = sessionId
                    ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
                "/session/$currentSessionId$endpoint"
            } else {
                endpoint
            }
            val url = baseUrl + finalEndpoint
            val requestBuilder = Request.Builder().url(url)
            // When data is null, no body is built; POST then sends "{}" and DELETE sends no body.
            val jsonBody = data?.let { mapper.writeValueAsString(it) }
            val requestBody = jsonBody?.toRequestBody(JSON)

            // Locale.ROOT keeps the uppercasing independent of the default locale; under Turkish
            // rules, for example, "i" would not map to "I".
            when (method.uppercase(Locale.ROOT)) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }

            val request = requestBuilder.build()
            // use() closes the response and releases the connection on every return path inside
            // the block.
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""

                // Logs full request and response bodies and headers, at debug level only.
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

                // The body has already been read into a string, so the error parser works from
                // that copy; OkHttp bodies can be read only once.
                if (!response.isSuccessful) {
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err(error)
                }

                // Checked before parsing because Jackson rejects empty input.
                if (responseBodyString.isBlank()) {
                    // A blank success body becomes Unit. For T = Any it passes through; for other
                    // T the reified cast throws, and the outer catch turns that into Err.
                    return Ok(Unit as T)
                }

                try {
                    // With T = Any, Jackson decodes "value" as a Map, List, String, Boolean,
                    // Integer or Double. This is why callers switch on those runtime types.
                    val wdaResponse = mapper.readValue<WDAResponse<T>>(responseBodyString)
                    // A reply of {"value": null} fails this test and is decoded again as a whole,
                    // so with T = Any callers get the Map {"value": null}. activateApp and
                    // launchApp rely on that Map to report success.
                    if (wdaResponse.value != null) {
                        Ok(wdaResponse.value)
                    } else {
                        // No "value" field: decode the whole body instead
                        try {
                            Ok(mapper.readValue<T>(responseBodyString))
                        } catch (e2: Exception) {
                            try {
                                val map = mapper.readValue<Map<String, Any>>(responseBodyString)
                                val value = map["value"]
                                if (value != null) Ok(value as T) else Ok(map as T)
                            } catch (e3: Exception) {
                                logger.error("Failed to parse WDA response: $responseBodyString", e3)
                                Err(Exception("Failed to parse WDA response: ${e3.message}"))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // This path runs when the body is not a JSON object or "value" does not fit T,
                    // for example a bare JSON string or array. It then falls back to decoding the
                    // body directly as T, then as a Map.
                    try {
                        Ok(mapper.readValue<T>(responseBodyString))
                    } catch (e2: Exception) {
                        try {
                            val map = mapper.readValue<Map<String, Any>>(responseBodyString)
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
            // Covers network failures and timeouts, plus exceptions from serialization, so callers
            // always get Err instead of an exception.
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
    }

    /**
     * Never throws; any body, including non-JSON, yields a Throwable. Keys are checked in order
     * "value", then "error", then "status". Example: {"value":{"error":"no such
     * element","message":"x"}} gives "no such element: x".
     */
    private fun parseWDAError(response: String): Throwable {
        return try {
            // Try to parse structured WDA error response
            val responseMap = mapper.readValue(response, object : TypeReference<Map<String, Any>>() {})

            // Handle different WDA error response formats
            val errorMessage = when {
                // Format 1: { "value": { "error": "...", "message": "..." } }
                responseMap.containsKey("value") -> {
                    // A non-map "value", such as a plain string, is used as the message as is.
                    val valueObj = responseMap["value"]
                    when (valueObj) {
                        is Map<*, *> -> {
                            val errorType = valueObj["error"]?.toString() ?: "unknown error"
                            val message = valueObj["message"]?.toString() ?: "No error message provided"
                            val stacktrace = valueObj["stacktrace"]?.toString()

                            buildString {
                                append("$errorType: $message")
                                if (!stacktrace.isNullOrBlank()) {
                                    append("\nStacktrace: $stacktrace")
                                }
                            }
                        }
                        else -> valueObj?.toString() ?: "Invalid response format"
                    }
                }

                // Format 2: Direct error object { "error": "...", "message": "..." }
                responseMap.containsKey("error") -> {
                    val errorType = responseMap["error"]?.toString() ?: "unknown error"
                    val message = responseMap["message"]?.toString() ?: "No error message provided"
                    val stacktrace = responseMap["stacktrace"]?.toString()
      ?: "No stacktrace provided"

                    buildString {
                        append("$errorType: $message")
                        if (!stacktrace.isNullOrBlank()) {
                            append("\nStacktrace: $stacktrace")
                        }
                    }
                }

                // Format 3: Status-based error
                responseMap.containsKey("status") -> {
                    // Example: {"status":13,"message":"boom"} gives "Status 13: boom".
                    val status = responseMap["status"]
                    val message = responseMap["message"]?.toString() ?: "Status error"
                    "Status $status: $message"
                }

                // Fallback: Return the full response
                else -> response
            }

            Exception(errorMessage)

        } catch (e: Exception) {
            // If parsing fails, return an exception carrying the original response body
            Exception("Failed to parse WDA error response. Raw response: $response", e)
        }
    }



    // ===========================================
    // STUBBED METHODS - Not yet implemented
    // ===========================================

    /**
     * Installs a bundle. This method is currently not implemented.
     */
    fun installApp(appUrl: String): Result<Any?, Throwable> {
        logger.warn("App installation is not supported by WebDriverAgent")

        return Err(Exception("App installation is not supported by WebDriverAgent. WebDriverAgent does not have the ability to install apps onto the remote device. This must be accomplished during your environment setup."))
    }

    /**
     * App installation verification is not feasible through WebDriverAgent
     */
    fun isAppInstalled(bundleIdentifier: String): Result<Any?, Throwable> {
        logger.warn("App installation verification is not supported by WebDriverAgent")

        return Err(Exception("App installation verification is not supported by WebDriverAgent. WebDriverAgent does not have the ability to install apps onto the remote device."))
    }

    /**
     * Activates an application previously installed on the device by bundle identifier.
     *
     * ## Response Format Handling
     *
     * This method handles multiple response formats from WDA:
     * 1. `{"value": null}` - Standard success response
     * 2. `{"value": "error message"}` - Error response with message
     * 3. Various other formats - Fallback parsing
     *
     * ## Important Notes
     *
     * - This method uses the WDA /wda/apps/activate endpoint
     * - Does NOT create a session - use createSession() explicitly if needed
     */
    fun activateApp(bundleId: String): Result<Any?, Throwable> {

        logger.info("Activating app: $bundleId")

        // requiresSession is left at its default, so this call needs an active session id.
        return executeRequest<Any>(
            endpoint = "/wda/apps/activate",
            method = "POST",
            data = mapOf("bundleId" to bundleId)
        ).andThen { response ->
            logger.info("Activation response: $response")

            // Handle different response formats by casting to Map
            val responseMap = when (response) {
                is Map<*, *> -> response
                is String -> {
                    logger.warn("Unexpected string response: $response")
                    emptyMap<Any, Any>()
                }
                else -> {
                    logger.warn("Unexpected response type: ${response::class.java.simpleName}")
                    emptyMap<Any, Any>()
                }
            }

            // Check if there's an error in the response using safe navigation
            val hasError = responseMap["value"] != null && responseMap["value"] != ""
            val hasErrorField = responseMap["error"] != null

            // onFailure only logs; the Err from the error branch is returned unchanged.
            when {
                hasError || hasErrorField -> {
                    // "value" takes precedence over "error" when both are present.
                    val errorMessage = responseMap["value"]?.toString() ?: responseMap["error"]?.toString() ?: "Activation failed - unknown error"
                    val error = Exception(errorMessage)
                    logger.error("App activation error response: $error")
                    Err(error)
                }
                else -> {
                    // Success - trust WDA's "no errors" response as authoritative
                    if (bundleId == "com.apple.springboard") {
                        logger.info("App $bundleId activation succeeded (SpringBoard bundle activated)")
                    } else {
                        // For non-SpringBoard bundles, we still trust WDA's success response
                        logger.info("App $bundleId activation succeeded (trusting WDA success response)")
                    }

                    // Track the current bundle ID for future operations
                    currentBundleId = bundleId
                    logger.info("Set current bundle ID to: $bundleId")

                    // Return the response (should be empty for success)
                    Ok(response)
                }
            }
                .onFailure { error ->
                    logger.error("App activation failed for bundle $bundleId with error: $error")
                }
        }
    }

    /**
     * Terminates an application with the given bundle identifier.
     *
     * WDA reports the outcome as a boolean; anything other than `true` is treated as a failure.
     */
    fun terminateApp(bundleId: String): Result<Any?, Throwable> {
        logger.info("Terminating app: $bundleId")

        return executeRequest<Any>(
            endpoint = "/wda/apps/terminate",
            method = "POST",
            data = mapOf("bundleId" to bundleId)
        ).andThen { response ->
            logger.info("Termination response: $response")

            // Handle different response formats - response will be the "value" field extracted by executeRequest
            val result = when (response) {
                is Boolean -> response
                is String -> response.toBooleanStrictOrNull() ?: false
                // Only Boolean true or the exact string "true" counts as success. Strict parsing
                // makes "TRUE", null and every other type a failure.
                null -> false
                else -> {
                    logger.warn("Unexpected response type: ${response::class.java.simpleName}")
                    false
                }
            }

            // Success - if termination succeeded, clear the current bundle ID
            if (result) {
                // The tracked bundle is cleared only when it is the one terminated; terminating a
                // different app leaves it unchanged.
                if (currentBundleId == bundleId) {
                    currentBundleId = null
                    logger.info("Cleared current bundle ID after termination")
                }
                Ok(result)
            } else {
                val error = Exception("App termination failed - WDA returned false")
                logger.error("App termination error response: $error")
                Err(error)
            }
        }
    }

    /**
     * Queries the state of the given app.
     *
     * WDA returns numeric app states:
     * - 0: Not installed
     * - 1: Not running
     * - 2: Running in background
     * - 3: Running in foreground
     *
     * Unrecognized responses yield `null`.
     */
    fun queryAppState(bundleId: String): Result<AppState?, Throwable> {
        logger.info("Azure")
        logger.info("Querying app state for: $bundleId")

        // Numeric strings like "3" and doubles like 3.0 map to the same state. A Double is
        // truncated, so 2.9 becomes 2.
        return executeRequest<Any>(
            endpoint = "/wda/apps/state",
            method = "POST",
            data = mapOf("bundleId" to bundleId)
        ).andThen { response ->
            logger.info("App state response: $response")

            // Handle different response formats - response will be the "value" field extracted by executeRequest
            val stateValue = when (response) {
                is Int -> response
                is String -> response.toIntOrNull() ?: return@andThen Ok(null)
                is Double -> response.toInt()
                else -> {
                    logger.warn("Unexpected app state response format: $response (${response::class.java.simpleName})")
                    return@andThen Ok(null)
                }
            }

            // Values outside 0..3, like unparseable responses, give Ok(null) rather than Err.
            // Callers must treat null as an unknown state, not a failure.
            val appState = when (stateValue) {
                0 -> AppState.NOT_INSTALLED
                1 -> AppState.NOT_RUNNING
                2 -> AppState.RUNNING_IN_BACKGROUND
                3 -> AppState.RUNNING_IN_FOREGROUND
                else -> {
                    logger.warn("Unknown app state value: $stateValue")
                    return@andThen Ok(null)
                }
            }

            Ok(appState)
        }.onFailure { error ->
            logger.warn("App state query failed for $bundleId", error)
        }
    }

    /**
     * Checks if the keyboard is visible.
     *
     * This method is useful for determining when text input fields are active
     * and ready to receive keyboard input. A missing "visible" flag counts as not visible.
     */
    fun isKeyboardVisible(): Result<Boolean, Throwable> {
        logger.debug("Checking keyboard visibility")

        // A blank reply makes the request fail here, because Unit cannot be cast to a Map.
        return executeRequest<Map<String, Any>>(
            endpoint = "/wda/keyboard",
            method = "GET"
        ).andThen { response ->
            val isVisible = response["visible"] as? Boolean
            // A missing or non-boolean "visible" counts as not visible.
            Ok(isVisible ?: false)
        }
    }

    /**
     * Returns the current device orientation.
     */
    fun getOrientation(): Result<String, Throwable> {
        logger.debug("Getting orientation")

        return executeRequest<String>(
            endpoint = "/orientation",
            method = "GET"
        )
    }

    /**
     * Uninstalls an application based on its bundle identifier.
     *
     * WebDriverAgent does not provide functionality for uninstalling applications,
     * so this always fails.
     */
    fun uninstallApp(bundleId: String): Result<Any?, Throwable> {
        logger.warn("App uninstallation is not supported by WebDriverAgent")

        return Err(Exception("App uninstallation is not supported by WebDriverAgent. Use xcrun or other tools outside of WDA."))
    }

    /**
     * Launches an application based on its bundle identifier.
     *
     * For app activation, use the activateApp() method which uses
     * the WDA /wda/apps/activate endpoint.
     *
     * @param bundleId the App Bundle Identifiers
     * @param arguments will be passed to the application in 'process arguments' of launch call.
     * @param environment will be set in environment of launched application.
     * @return the response from WDA when it is a map, otherwise an error
     */
    fun launchApp(bundleId: String, arguments: List<String>? = null, environment: Map<String, String>? = null): Result<*, Throwable> {
        logger.info("Originating launchApp with bundleId: $bundleId, arguments: $arguments, environment: $environment")
        // "arguments" and "environment" are added only when given, so they are left out of the
        // JSON rather than sent as null.
        val data = mutableMapOf<String, Any>(
            "bundleId" to bundleId
        )

        if (arguments != null) {
            data["arguments"] = arguments
        }

        if (environment != null) {
            data["environment"] = environment
        }

        return executeRequest<Any>(
            endpoint = "/wda/apps/launch",
            method = "POST",
            data = data
        ).andThen { response ->
            // Return the original response as received from the application
            logger.info("Originating launchApp response for $bundleId: $response")
            // Only a Map counts as a successful launch. A {"value": null} reply arrives here as
            // the whole-body Map, while a non-null scalar "value" becomes Err.
            when (response) {
                is Map<*, *> -> {
                    // Track the launched bundle as current
                    currentBundleId = bundleId

                    if (bundleId != "com.apple.springboard") {
                        logger.info("App $bundleId launch response received - trusting WDA success")
                    } else {
                        logger.info("App $bundleId launch response received. Switching to another bundle will close the current")
                    }

                    Ok(response)
                }
                else -> {
                    val error = Exception("Originating launchApp failed to launch app $bundleId")
                    logger.error("Originating launchApp error response: $error")
                    Err(error)
                }
            }
      }
    }

    fun wakeUp() {
        // TODO: POST /{session}/wda/homescreen for Wake Up Device
    }

    /**
     * Changing the system language and locale is not supported through WebDriverAgent.
     */
    fun setSysLocale(language: String, locale: String): Result<Any?, Throwable> {
        logger.warn("Setting system locale is not supported by WebDriverAgent")

        return Err(Exception("Setting system locale is not supported by WebDriverAgent. Use xcrun or other tools outside of WDA."))
    }

    fun powerOn() {
        // TODO: POST /{session}/wda/pressButton for Power On Device
    }

    fun powerOff() {
        // TODO: POST /{session}/wda/pressButton for Power Off Device
    }

    fun pressButton(buttonName: String?) {
        // TODO: POST /{session}/wda/homescreen for Home Screen
    }
}
