package ios.wda

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import com.github.michaelbull.result.map
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Talks to a WebDriverAgent server on localhost at wdaPort, 8100 by default. The session id, the
 * active flag and the bundle id are held per instance in plain fields.
 */
class WDAClient(wdaPort: Int = 8100) {
    private val logger = LoggerFactory.getLogger(WDAClient::class.java)
    
    private val baseUrl = "http://localhost:$wdaPort"
    
    /**
     * Each call waits at most 10 s to connect and 30 s for a response. A hierarchy request that
     * hangs on every attempt therefore costs up to about 5 × 30 s plus the retry delays.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()
    
    private val mapper: ObjectMapper = jacksonObjectMapper()
    
    // Session management
    private var sessionId: String? = null
    private var isSessionActive = false
    private var currentBundleId: String? = null
    
    /**
     * Get raw WebDriverAgent UI source - comprehensive hierarchy data
     * Uses the session-less /source endpoint, falling back to the session-based view hierarchy
     */
    fun getRawSource(): Result<Map<String, Any?>, Throwable> {
        logger.debug("Getting raw source from WDA")
        
        // Network and I/O exceptions thrown while requesting /source land in the outer catch and
        // fall back to the session-based path. Parse errors do not fall back; they return Err.
        return try {
            val url = "$baseUrl/source?format=json"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            // `use` is inline, so the returns inside it leave getRawSource directly, and the
            // response is closed on every path.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                
                if (response.isSuccessful) {
                    try {
                        val rawData = mapper.readValue<Map<String, Any?>>(responseBody)
                        return Ok(rawData)
                    } catch (e: Exception) {
                        logger.error("Failed to parse raw source response", e)
                        return Err(Exception("Failed to parse raw source: ${e.message}"))
                    }
                } else {
                    logger.warn("Raw source request failed: ${response.code}, trying with session")
                    // Fallback to session-based if direct source fails
                    return getViewHierarchy().map { hierarchy -> 
                        // Wrap the parsed element tree under "value"
                        mapOf("value" to hierarchy)
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("Raw source request failed", e)
            // Fallback to session-based approach
            return getViewHierarchy().map { hierarchy -> mapOf("value" to hierarchy) }
        }
    }
    
    /**
     * Get the UI hierarchy as a WDAElement tree, retrying with different source endpoints
     */
    fun getViewHierarchy(excludeKeyboardElements: Boolean = false): Result<WDAElement, Throwable> {
        logger.debug("Getting view hierarchy")
        
        // Ensure we have a session
        if (!isSessionActive || sessionId == null) {
            // Used when no bundle id has been recorded.
            val bundleId = currentBundleId ?: "com.apple.Preferences" // Default to Settings
            logger.info("No active session, creating one for view hierarchy with bundle ID: $bundleId")
            
            // If this succeeds but sessionId is still null, every attempt below fails with "No
            // active WDA session", and all five retries are spent.
            val sessionResult = createSession(bundleId)
            if (sessionResult.isErr) {
                return Err(Exception("Failed to create session for view hierarchy: ${sessionResult.error}"))
            }
            
            logger.info("Created session for view hierarchy: ${sessionResult.value}")
        }
        
        var lastError: Throwable? = null
        val maxRetries = 5
        
        // Five attempts with endpoints /source?format=json, /source, /wda/accessibleSource, and
        // then tree scope for both attempts 4 and 5.
        for (attempt in 1..maxRetries) {
            try {
                logger.info("Getting view hierarchy, attempt $attempt")
                
                // Each attempt uses a different source endpoint
                val endpoint = when (attempt) {
                    1 -> "/source?format=json"  // Start with format=json for structured data
                    2 -> "/source"              // Default source format
                    3 -> "/wda/accessibleSource"  // Accessibility-optimized
                    else -> "/source?format=json&scope=tree" // Last attempt with tree scope
                }
                
                // Session-scoped GET request against the endpoint
                val method = "GET"
                val requestResult: Result<Map<String, Any?>, Throwable> = try {
                    val currentSessionId = sessionId
                    if (currentSessionId == null) {
                        Err(Exception("No active WDA session for endpoint: $endpoint"))
                    } else {
                        val finalEndpoint = "/session/$currentSessionId$endpoint"
                        val url = baseUrl + finalEndpoint
                        val requestBuilder = Request.Builder().url(url)
                        val requestBodyString: String? = null
                        
                        val methodSupported = when (method.uppercase(Locale.ROOT)) {
                            "GET" -> {
                                requestBuilder.get()
                                true
                            }
                            "POST" -> {
                                requestBuilder.post("{}".toRequestBody(JSON))
                                true
                            }
                            "DELETE" -> {
                                requestBuilder.delete(null)
                                true
                            }
                            else -> false
                        }
                        
                        if (!methodSupported) {
                            Err(IllegalArgumentException("Unsupported HTTP method: $method"))
                        } else {
                            val request = requestBuilder.build()
                            httpClient.newCall(request).execute().use { response ->
                                val responseBodyString = response.body?.string() ?: ""
                                
                                // Logs the whole response body, which for a source request is the
                                // full UI tree.
                                logger.debug("""
                                    WDA Request Details:
                                    URL: $url
                                    Method: $method
                                    Headers: ${request.headers}
                                    Body: $requestBodyString
                                    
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
                                    Err(error)
                                } else if (responseBodyString.isBlank()) {
                                    Ok(Unit as Map<String, Any?>)
                                } else {
                                    // Parses the body as a plain map, unwrapping "value" if present
                                    fun parseUnwrapped(): Result<Map<String, Any?>, Throwable> = try {
                                        Ok(mapper.readValue<Map<String, Any?>>(responseBodyString))
                                    } catch (e2: Exception) {
                                        try {
                                            val map = mapper.readValue<Map<String, Any?>>(responseBodyString)
                                            val value = map["value"]
                                            if (value != null) {
                                                Ok(value as Map<String, Any?>)
                                            } else {
                                                Ok(map)
                                            }
                                        } catch (e3: Exception) {
                                            logger.error("Failed to parse WDA response: $responseBodyString", e3)
                                            Err(Exception("Failed to parse WDA response: ${e3.message}"))
                                        }
                                    }
                                    
                                    try {
                                        // A non-null top-level value is returned as is. The
                                        // fallback parse returns the whole map, and unwrapping
                                        // then happens in the andThen below.
                                        val wdaResponse = mapper.readValue<WDAResponse>(responseBodyString)
                                        val responseValue = wdaResponse.value
                                        if (responseValue != null) {
                                            Ok(responseValue)
                                        } else {
                                            parseUnwrapped()
                                        }
                                    } catch (e: Exception) {
                                        parseUnwrapped()
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Catches failures raised while building or executing the request, so a single
                    // bad endpoint becomes an Err instead of ending the loop.
                    logger.error("WDA request execution failed for endpoint: $endpoint", e)
                    Err(e)
                }
                
                val result = requestResult.andThen { response ->
                    try {
                        logger.debug("Got view hierarchy response from $endpoint: keys=${response.keys}")
                        
                        // The tree may be wrapped in a "value" key
                        val hierarchyData = if (response.containsKey("value")) {
                            response["value"] as? Map<String, Any?>
                        } else {
                            response
                        }
                        
                        if (hierarchyData != null) {
                            Ok(parseWDAElement(hierarchyData))
                        } else {
                            logger.warn("Tree is null from endpoint $endpoint")
                            Err(Exception("Invalid view hierarchy response: missing value"))
                        }
                    } catch (e: Exception) {
                        logger.error("Failed to parse view hierarchy from $endpoint", e)
                        Err(Exception("Failed to parse view hierarchy: ${e.message}", e))
                    }
                }
                
                if (result.isOk) {
                    logger.info("Successfully got view hierarchy on attempt $attempt using $endpoint")
                    return result
                }
                
                val error = result.error
                lastError = error
                // Matching is a case-insensitive substring check on the message, so any error text
                // mentioning "snapshot" takes the slow path.
                val errorMessage = error.message ?: "Unknown error"
                
                // Errors that indicate WDA accessibility problems
                if (errorMessage.contains("enqueue failure", ignoreCase = true) ||
                    errorMessage.contains("accessibility hierarchy", ignoreCase = true) ||
                    errorMessage.contains("snapshot", ignoreCase = true)) {
                    
                    logger.warn("Detected WDA accessibility issue on attempt $attempt: $errorMessage")
                    
                    // If this is a critical accessibility error, try to reset WDA state
                    if (attempt >= 3) {
                        logger.info("Attempting to reset WDA state due to accessibility issues")
                        try {
                            val resetResult = resetWDAState()
                            if (resetResult.isErr) {
                                logger.warn("Failed to reset WDA state: ${resetResult.error}")
                            }
                        } catch (resetException: Exception) {
                            logger.warn("Failed to reset WDA state", resetException)
                        }
                    }
                    
                    // Longer delay for accessibility issues
                    Thread.sleep(2000)
                } else {
                    logger.warn("View hierarchy attempt $attempt failed: $errorMessage")
                    
                    // Shorter delay for other errors
                    Thread.sleep(500)
                }
                
            } catch (e: Exception) {
                // Reached by exceptions that escape the inner handlers, such as one thrown by
                // Thread.sleep.
                lastError = e
                logger.warn("View hierarchy attempt $attempt failed with exception", e)
                
                Thread.sleep(1000) // 1 second between retries for exceptions
            }
        }
        
        // lastError holds the error of the final failed attempt. The generic message is used only
        // if none was recorded.
        return Err(lastError ?: Exception("Failed to get view hierarchy after $maxRetries attempts"))
    }
    
    /**
     * Parse WDA response format into a WDAElement tree
     */
    private fun parseWDAElement(element: Map<String, Any?>): WDAElement {
        // Coordinates are truncated to Int, so x = 10.7 becomes 10. A missing rect or a missing or
        // non-numeric field becomes 0.
        val rect = element["rect"] as? Map<String, Any?>
        val rectMap = if (rect != null) {
            mapOf(
                "x" to ((rect["x"] as? Number)?.toInt() ?: 0),
                "y" to ((rect["y"] as? Number)?.toInt() ?: 0),
                "width" to ((rect["width"] as? Number)?.toInt() ?: 0),
                "height" to ((rect["height"] as? Number)?.toInt() ?: 0)
            )
        } else {
            mapOf("x" to 0, "y" to 0, "width" to 0, "height" to 0)
        }
        
        // Recurses once per nesting level. A missing or non-list "children" yields a leaf.
        val children = (element["children"] as? List<Map<String, Any?>>)?.map { childElement ->
            parseWDAElement(childElement)
        } ?: emptyList()
        
        return WDAElement(
            element["type"] as? String ?: "Unknown",
            element["name"] as? String,
            element["label"] as? String,
            element["value"] as? String,
            element["enabled"] as? Boolean ?: false,
            element["visible"] as? Boolean ?: false,
            element["selected"] as? Boolean ?: false,
            rectMap,
            children
        )
    }
    
    companion object {
        /**
         * Content type for the "{}" body sent with POST.
         */
        private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
