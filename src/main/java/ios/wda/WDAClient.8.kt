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
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds at most one session ID. Element lookups are sent under that session only.
 */
class WDAClient(private val baseUrl: String) {
    private val logger: Logger = LoggerFactory.getLogger(WDAClient::class.java)
    private val httpClient: OkHttpClient = OkHttpClient()
    private val mapper = ObjectMapper().findAndRegisterModules()
    private var sessionId: String? = null
    
    // Session management
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null

    companion object {
        private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Finds elements using the provided locator string and type.
     * @param locator The locator value.
     * @param locatorType The locator strategy sent as "using". Defaults to "name".
     * @return Result containing a list of element IDs or an error.
     */
    @Suppress("UNCHECKED_CAST")
    fun findElements(locator: String, locatorType: String = "name"): Result<List<String>, Throwable> {
        // W3C locator shape, for example {"using":"name","value":"Login"}.
        val body = mapOf("using" to locatorType, "value" to locator)
        val endpoint = "/elements"

        // Reads the body as a plain list, or as a map whose "value" holds the list
        fun parseAsListOrMap(responseBodyString: String): Result<List<Map<String, Any>>, Throwable> =
            try {
                // This tries a bare JSON array first. Failing that, it reads an object and takes
                // its "value" entry.
                Ok(mapper.readValue<List<Map<String, Any>>>(responseBodyString))
            } catch (e2: Exception) {
                try {
                    val map = mapper.readValue<Map<String, Any>>(responseBodyString)
                    val value = map["value"]
                    if (value != null) {
                        Ok(value as List<Map<String, Any>>)
                    } else {
                        Ok(map as List<Map<String, Any>>)
                    }
                } catch (e3: Exception) {
                    logger.error("Failed to parse WDA response: $responseBodyString", e3)
                    Err(Exception("Failed to parse WDA response: ${e3.message}"))
                }
            }

        // The labelled run lets each early return become the result. Any exception inside, whether
        // from the network or from parsing, turns into an Err rather than escaping.
        val result: Result<List<Map<String, Any>>, Throwable> = run execute@{
            try {
                val currentSessionId = sessionId
                    ?: return@execute Err(Exception("No active WDA session for endpoint: $endpoint"))
                // Copying sessionId to a local keeps the null check and the URL on the same value.
                // With no session the call fails without sending a request.
                val url = "$baseUrl/session/$currentSessionId$endpoint"
                val request = Request.Builder()
                    .url(url)
                    .post(mapper.writeValueAsString(body).toRequestBody(JSON))
                    .build()

                // `use` closes the response on every path, including the early returns.
                httpClient.newCall(request).execute().use { response ->
                    val responseBodyString = response.body?.string() ?: ""

                    logger.debug(
                        """
                        WDA Request Details:
                        URL: $url
                        Method: POST
                        Headers: ${request.headers}
                        Body: ${mapper.writeValueAsString(body)}
                        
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

                    // Non-2xx replies are mapped to an exception from the error body and never
                    // reach the success parsing below.
                    if (!response.isSuccessful) {
                        val error = parseWDAError(responseBodyString)
                        logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                        return@execute Err(error)
                    }

                    if (responseBodyString.isBlank()) {
                        return@execute Ok(Unit as List<Map<String, Any>>)
                    }

                    try {
                        // The usual WDA reply is an envelope whose "value" holds the matches. A
                        // null value or a parse failure falls back to the looser parser below.
                        val wdaResponse = mapper.readValue<WDAResponse<List<Map<String, Any>>>>(responseBodyString)
                        val value = wdaResponse.value
                        if (value != null) {
                            Ok(value)
                        } else {
                            parseAsListOrMap(responseBodyString)
                        }
                    } catch (e: Exception) {
                        parseAsListOrMap(responseBodyString)
                    }
                }
            } catch (e: Exception) {
                logger.error("WDA request execution failed for endpoint: $endpoint", e)
                Err(e)
            }
        }

        // The ID comes from "ELEMENT" first, then from the W3C element key. Entries with neither
        // key, or with a non-string ID, are dropped, so the list can be shorter than the match
        // count.
        return result.andThen { elements ->
            val elementIds = elements.mapNotNull { element ->
                (element["ELEMENT"] ?: element["element-6066-11e4-a52e-4f735466cecf"]) as? String
            }
            Ok(elementIds)
        }
    }

    /**
     * Parses WDA error response and returns an appropriate exception
     */
    private fun parseWDAError(response: String): Throwable {
        return try {
            // A reply carrying "error" becomes a typed WDAException. A reply without it, or one
            // that is not valid JSON, becomes a plain Exception holding the raw body.
            val wdaResponse = mapper.readValue(response, wdaResponseType())
            if (wdaResponse.error != null) {
                WDAException.newInstance(
                    wdaError = wdaResponse.error,
                    message = wdaResponse.message ?: "Unknown WDA error"
                )
            } else {
                Exception("Invalid response from WDA: $response")
            }
        } catch (e: Exception) {
            Exception("Failed to parse WDA response: $response")
        }
    }
}

/**
 * Custom exceptions for WDA-specific errors
 */
sealed class WDAException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        fun newInstance(wdaError: String, message: String, cause: Throwable? = null): WDAException {
            // Error codes must match exactly, including case and spaces. Any other code becomes
            // UnknownWDAErrorException, which keeps the code in its message.
            return when (wdaError) {
                "no such element" -> ElementNotFoundException(message, cause)
                "stale element reference" -> StaleElementException(message, cause)
                "invalid session id" -> InvalidSessionException(message, cause)
                "timeout" -> TimeoutException(message, cause)
                else -> UnknownWDAErrorException(wdaError, message, cause)
            }
        }
    }
}

/**
 * Handles unknown or unmapped WDA error codes by preserving both the error code
 * and message from WDA.
 * 
 * @property wdaErrorCode The original error code returned by WDA
 * @property message A descriptive message about the error
 * @property cause Optional cause of the exception
 */
class UnknownWDAErrorException(
    val wdaErrorCode: String, 
    message: String, 
    cause: Throwable? = null
) : WDAException(
    "WDA error [$wdaErrorCode]: $message",
    cause
)

/**
 * Thrown when WDA reports an invalid session ID.
 */
class InvalidSessionException(message: String, cause: Throwable? = null) : 
    WDAException(message, cause)

/**
 * Thrown when WDA cannot find an element matching the given criteria.
 */
class ElementNotFoundException(message: String, cause: Throwable? = null) : 
    WDAException(message, cause)

/**
 * Thrown when WDA reports a stale element reference.
 */
class StaleElementException(message: String, cause: Throwable? = null) : 
    WDAException(message, cause)

/**
 * Thrown when WDA operation times out.
 */
class TimeoutException(message: String, cause: Throwable? = null) : 
    WDAException(message, cause)

/**
 * Thrown when an invalid argument is provided to WDA.
 */
class InvalidArgumentException(message: String, cause: Throwable? = null) : 
    WDAException(message, cause)
