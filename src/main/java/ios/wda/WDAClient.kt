/*
 * Drives a WebDriverAgent server over HTTP for one iOS device. Each public method builds a JSON
 * request against baseUrl, runs it synchronously on one shared OkHttp client and returns a
 * michaelbull Result instead of throwing. Session-scoped calls put /session/{id} in front of the
 * endpoint, so createSession must succeed before they can reach the device. The mutable fields
 * sessionId, isSessionActive and currentBundleId are set by createSession and cleared by a
 * successful deleteSession; activate, launch and terminate calls also update the bundle. Replies
 * are decoded by trying the {"value": ...} envelope first, then the whole body, then a plain map's
 * value entry; executeRequest runs these steps, and several methods repeat them inline for their
 * own types. getViewHierarchy adds retries over several source endpoints and can rebuild the
 * session through resetWDAState.
 */
package ios.wda

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.convertValue
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import com.github.michaelbull.result.map
import com.github.michaelbull.result.onFailure
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Client for communicating with WebDriverAgent on iOS devices
 */
class WDAClient(
    private val baseUrl: String,
    private val deviceId: String,
    private val timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS
) {
    /**
     * One logger for the class, so every instance writes under the same category. Full request and
     * response dumps go out at debug level, and failures go out at error or warn level.
     */
    private val logger = LoggerFactory.getLogger(WDAClient::class.java)
    
    /**
     * Every timeout is derived from timeoutSeconds. With the default of 60, connect and write are
     * limited to 60 s and a single read may wait 120 s. A whole call, including any redirects, is
     * cut off after 1800 s. Redirects are followed, except those that switch between http and
     * https.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds * 2, TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .callTimeout(timeoutSeconds * 30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(false)
        .build()
    
    /**
     * One mapper is shared by every request and reply. FAIL_ON_UNKNOWN_PROPERTIES is turned off so
     * that WDAResponse and the other data classes skip fields the server adds. As a result, only
     * real shape or type mismatches make a decode attempt fail and move on to the next fallback.
     */
    private val mapper = jacksonObjectMapper().apply {
        configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    
    /**
     * Id of the current WDA session, used to build every /session/{id} URL. While it is null,
     * every session-scoped request returns Err before anything is sent over the network.
     */
    private var sessionId: String? = null
    /**
     * Kept alongside sessionId. createSession sets it to true and a successful deleteSession sets
     * it to false. getViewHierarchy and isSessionValid need both this flag and a non-null id
     * before they treat a session as present.
     */
    private var isSessionActive = false
    /**
     * The bundle last passed to a successful createSession, activateApp or launchApp. terminateApp
     * clears it only when it names the terminated app. getViewHierarchy and resetWDAState reuse it
     * when they have to open a fresh session.
     */
    private var currentBundleId: String? = null
    
    companion object {
        /**
         * Base number of seconds for all client timeouts when the caller passes none; the builder
         * multiplies it for the read and call limits.
         */
        private const val DEFAULT_TIMEOUT_SECONDS = 60L
        
        /**
         * Media type of every JSON body built here. OkHttp sends it as the Content-Type of each
         * POST body, including the {} placeholder sent when there is no data.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
    
    /**
     * Start a new WDA session for the specified bundle
     */
    fun createSession(bundleId: String): Result<String, Throwable> {
        // The order of steps matters. Any active session is deleted first, then the POST goes out,
        // and the three state fields change only after the reply decodes successfully.
        logger.info("Creating WDA session for bundle: $bundleId on device $deviceId")
        
        // Delete existing session if active
        if (isSessionActive && sessionId != null) {
            logger.warn("Active session exists. Deleting before creating new one.")
            // The delete result is ignored. If the delete fails, the old fields stay set until a
            // successful create overwrites them. If it succeeds, the fields are cleared, so a
            // create that then fails leaves the client with no session.
            deleteSession()
        }
        
        // The body nests the settings under capabilities.alwaysMatch, and only bundleId changes
        // from call to call. The remaining flags turn off waiting for quiescence, idle and
        // animations, and keep WDA from killing, terminating or force-launching the app.
        val capabilities = mapOf(
            "capabilities" to mapOf(
                "alwaysMatch" to mapOf(
                    "bundleId" to bundleId,
                    "platformName" to "iOS",
                    "deviceName" to "iPhone",
                    "automationName" to "XCUITest",
                    "shouldWaitForQuiescence" to false,
                    "shouldUseTestManagerForVisibilityDetection" to false,
                    "maxTypingFrequency" to 60,
                    "shouldUseSingletonTestManager" to true,
                    "waitForIdleTimeout" to 0,
                    "animationCoolOffTimeout" to 0,
                    "useXctestrunFile" to false,
                    "skipAppKill" to true,           // Don't kill existing app instance
                    "shouldTerminateApp" to false,   // Don't terminate app on session delete
                    "forceAppLaunch" to false,       // Don't force app launch
                    "shouldUseCompactResponses" to true
                )
            )
        )
        
        val endpoint = "/session"
        val url = baseUrl + endpoint
        // These steps mirror executeRequest inline but decode into SessionValue. Any exception
        // from serialising, the network call or the reading of the reply is caught by the outer
        // catch and returned as Err, so createSession never throws.
        val result: Result<SessionValue, Throwable> = try {
            val requestJson = mapper.writeValueAsString(capabilities)
            val request = Request.Builder()
                .url(url)
                .post(requestJson.toRequestBody(JSON))
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""
                
                // The Session State section of this dump shows the fields as they were before this
                // call. The fields are only updated later, inside andThen.
                logger.debug(
                    """
                    WDA Request Details:
                    URL: $url
                    Method: POST
                    Headers: ${request.headers}
                    Body: $requestJson
                    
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
                
                // For a non-2xx status, parseWDAError turns the body into an exception. The
                // session fields stay untouched, so a failed create does not mark anything active.
                if (!response.isSuccessful) {
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return@use Err(error)
                }
                
                if (responseBodyString.isBlank()) {
                    return@use Ok(Unit as SessionValue)
                }
                
                // Parse the body directly as a session value, then fall back to a raw map
                fun parseFallback(): Result<SessionValue, Throwable> = try {
                    Ok(mapper.readValue<SessionValue>(responseBodyString))
                } catch (e2: Exception) {
                    try {
                        val map = mapper.readValue<Map<String, Any?>>(responseBodyString)
                        val value = map["value"]
                        if (value != null) {
                            Ok(mapper.convertValue<SessionValue>(value))
                        } else {
                            Ok(mapper.convertValue<SessionValue>(map))
                        }
                    } catch (e3: Exception) {
                        logger.error("Failed to parse WDA response: $responseBodyString", e3)
                        Err(Exception("Failed to parse WDA response: ${e3.message}"))
                    }
                }
                
                // The envelope is tried first. If it parses but its value is null, or if the body
                // does not fit the envelope shape at all, the body goes to parseFallback instead.
                try {
                    val wdaResponse = mapper.readValue<WDAResponse<SessionValue>>(responseBodyString)
                    val value = wdaResponse.value
                    if (value != null) {
                        Ok(value)
                    } else {
                        parseFallback()
                    }
                } catch (e: Exception) {
                    parseFallback()
                }
            }
        } catch (e: Exception) {
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
        
        // Only a successful decode changes state. sessionId takes the decoded id, the session is
        // marked active, the bundle is recorded, and the new id is returned to the caller.
        return result.andThen { sessionValue ->
            val newSessionId = sessionValue.sessionId
            sessionId = newSessionId
            isSessionActive = true
            currentBundleId = bundleId
            logger.info("WDA session created successfully: $newSessionId for bundle: $bundleId")
            Ok(newSessionId)
        }
    }
    
    /**
     * With no id this returns Ok without sending anything. Otherwise it sends DELETE
     * /session/{id}, using requiresSession false because the id is already in the path. The three
     * fields are cleared only on success, so after a failed delete the old id is still there for a
     * retry.
     */
    fun deleteSession(): Result<Unit, Throwable> {
        val currentSessionId = sessionId ?: run {
            logger.warn("No active session to delete.")
            return Ok(Unit)
        }

        logger.info("Deleting WDA session: $currentSessionId")
        val endpoint = "/session/$currentSessionId"

        return executeRequest<Unit>(
            endpoint = endpoint,
            method = "DELETE",
            requiresSession = false
        ).andThen {
            sessionId = null
            isSessionActive = false
            currentBundleId = null
            logger.info("WDA session deleted successfully.")
            Ok(Unit)
        }
    }

    /**
     * Because && short-circuits, the /status round trip happens only when local state says a
     * session exists. The server check asks /status whether it answers; it does not look up this
     * particular session id.
     */
    fun isSessionValid(): Boolean {
        return isSessionActive && sessionId != null && getDeviceInfo().isOk
    }

    fun getCurrentSession(): String? = sessionId

    fun getCurrentBundleId(): String? = currentBundleId

    /**
     * /status is requested without a session prefix, so it works before createSession.
     * executeRequest unwraps the value entry and decodes it as DeviceInfo. isSessionValid and
     * isChannelAlive use this call only to see whether it succeeds.
     */
    fun getDeviceInfo(): Result<DeviceInfo, Throwable> {
        logger.debug("Getting device info")
        return executeRequest("/status", method = "GET", requiresSession = false)
    }

    /**
     * Get raw WebDriverAgent UI source - comprehensive hierarchy data
     * Uses the session-less /source endpoint, falling back to the session-based view hierarchy
     */
    fun getRawSource(): Result<Map<String, Any?>, Throwable> {
        logger.debug("Getting raw source from WDA")
        
        // The first try is a session-less GET, and its parsed body is returned as-is, envelope
        // included. A non-2xx status, or an exception such as a failed connection, falls back to
        // getViewHierarchy, which may open a session on its own.
        return try {
            val url = "$baseUrl/source?format=json"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""
                
                if (response.isSuccessful) {
                    try {
                        val rawData = mapper.readValue<Map<String, Any?>>(responseBody)
                        return Ok(rawData)
                    } catch (e: Exception) {
                        // A 2xx body that is not a JSON object returns Err directly from here. The
                        // session-based fallback is not tried, and the outer catch is not reached.
                        logger.error("Failed to parse raw source response", e)
                        return Err(Exception("Failed to parse raw source: ${e.message}"))
                    }
                } else {
                    // On this path the value entry holds a WDAElement object, not a nested map
                    // like the direct path returns. Callers that read both paths have to handle
                    // both forms.
                    logger.warn("Raw source request failed: ${response.code}, trying with session")
                    // Fallback to session-based if direct source fails
                    return getViewHierarchy().map { hierarchy -> 
                        // Wrap the parsed element tree under "value"
                        mapOf("value" to hierarchy)
                    }
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown before or during the HTTP call get here. Parse errors have
            // already returned from the method.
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
            // When there is no session, one is opened first, for the last known bundle or for the
            // Settings bundle if none is known. A failed create ends the call before any attempt
            // runs.
            val bundleId = currentBundleId ?: "com.apple.Preferences" // Default to Settings
            logger.info("No active session, creating one for view hierarchy with bundle ID: $bundleId")
            
            val sessionResult = createSession(bundleId)
            if (sessionResult.isErr) {
                return Err(Exception("Failed to create session for view hierarchy: ${sessionResult.error}"))
            }
            
            logger.info("Created session for view hierarchy: ${sessionResult.value}")
        }
        
        // lastError holds the failure of the most recent attempt, so the final Err carries a real
        // cause instead of the generic message.
        var lastError: Throwable? = null
        val maxRetries = 5
        
        // Example of the endpoint order: attempt 1 uses /source?format=json, 2 uses /source, 3
        // uses /wda/accessibleSource, and attempts 4 and 5 both fall into the else branch, so the
        // tree-scoped query is tried twice.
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
                // The session id is read fresh on every attempt because resetWDAState, run on an
                // earlier attempt, may have replaced it. A missing id makes this attempt an Err
                // instead of a thrown exception.
                val requestResult: Result<Map<String, Any?>, Throwable> = try {
                    val currentSessionId = sessionId
                    if (currentSessionId == null) {
                        Err(Exception("No active WDA session for endpoint: $endpoint"))
                    } else {
                        val finalEndpoint = "/session/$currentSessionId$endpoint"
                        val url = baseUrl + finalEndpoint
                        val requestBuilder = Request.Builder().url(url)
                        val requestBodyString: String? = null
                        
                        // method is fixed to GET here, so only the first branch runs. The POST and
                        // DELETE branches follow the same layout as executeRequest.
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
                                
                                // The message parseWDAError builds here is the text that the
                                // keyword check further down scans for accessibility errors.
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
                                    
                                    // A parsed envelope value becomes the response map. A null
                                    // value, or a value that is not an object, sends the body to
                                    // parseUnwrapped, which returns the whole map.
                                    try {
                                        val wdaResponse = mapper.readValue<WDAResponse<Map<String, Any?>>>(responseBodyString)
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
                    logger.error("WDA request execution failed for endpoint: $endpoint", e)
                    Err(e)
                }
                
                // A map that still has a value key is unwrapped once more. If that entry is not
                // itself a map, the attempt fails with the missing-value error and the loop moves
                // on to the next endpoint.
                val result = requestResult.andThen { response ->
                    try {
                        logger.debug("Got view hierarchy response from $endpoint: keys=${response.keys}")
                        
                        // The tree may be wrapped in a "value" key
                        val hierarchyData = if (response.containsKey("value")) {
                            response["value"] as? Map<String, Any?>
                        } else {
                            response
                        }
                        
                        // parseWDAElement can throw on unexpected shapes. The surrounding catch
                        // turns that into an Err for this attempt instead of ending the loop.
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
                
                // The first attempt that yields a tree returns immediately, and the remaining
                // endpoints are not tried.
                if (result.isOk) {
                    logger.info("Successfully got view hierarchy on attempt $attempt using $endpoint")
                    return result
                }
                
                // At this point result is always an Err. Its message decides both how long to wait
                // and whether the session is reset.
                val error = result.error
                lastError = error
                // A null message becomes Unknown error, which matches none of the keywords, so it
                // takes the 500 ms path.
                val errorMessage = error.message ?: "Unknown error"
                
                // Errors that indicate WDA accessibility problems
                if (errorMessage.contains("enqueue failure", ignoreCase = true) ||
                    errorMessage.contains("accessibility hierarchy", ignoreCase = true) ||
                    errorMessage.contains("snapshot", ignoreCase = true)) {
                    
                    // Messages mentioning enqueue failure, accessibility hierarchy or snapshot, in
                    // any letter case, count as accessibility trouble and wait 2000 ms. From
                    // attempt 3 on, they first rebuild the session through resetWDAState, which
                    // itself sleeps about 3 s. All other errors wait 500 ms.
                    logger.warn("Detected WDA accessibility issue on attempt $attempt: $errorMessage")
                    
                    // If this is a critical accessibility error, try to reset WDA state
                    if (attempt >= 3) {
                        logger.info("Attempting to reset WDA state due to accessibility issues")
                        try {
                            // A failed reset is only logged. The loop carries on with whatever
                            // session state the reset left behind, which may be no session at all.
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
                // Catches exceptions raised outside the Result handling, for example an
                // interrupted sleep. The loop then waits 1 s and moves on to the next endpoint.
                lastError = e
                logger.warn("View hierarchy attempt $attempt failed with exception", e)
                
                Thread.sleep(1000) // 1 second between retries for exceptions
            }
        }
        
        // Every failed attempt sets lastError, so the generic message only guards the case where
        // no attempt ran.
        return Err(lastError ?: Exception("Failed to get view hierarchy after $maxRetries attempts"))
    }
    
    /**
     * Parse WDA response format into a WDAElement tree
     */
    private fun parseWDAElement(element: Map<String, Any?>): WDAElement {
        // Numbers are truncated to Int, so a rect x of 12.7 becomes 12. A missing rect, or a field
        // that is not a number, gives 0.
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
        
        // Recursion follows the children lists to any depth. A missing or non-list children entry
        // turns the node into a leaf.
        val children = (element["children"] as? List<Map<String, Any?>>)?.map { childElement ->
            parseWDAElement(childElement)
        } ?: emptyList()
        
        // name, label and value are kept only when they are strings, so a numeric value becomes
        // null. type falls back to Unknown, and enabled, visible and selected fall back to false
        // when absent.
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

    /**
     * Envelope for WDA replies. Every field defaults to null, so a body missing any of them still
     * decodes. A null value is the signal that sends each caller to its fallback parse.
     */
    data class WDAResponse<T>(
        val sessionId: String? = null,
        val status: Int? = null,
        val value: T? = null
    )

    /**
     * Wraps a capabilities map in the same top-level shape that createSession builds inline.
     */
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
        /**
         * Every failure, including an unsupported method or a missing session, comes back as Err.
         * The outer catch logs the endpoint and turns network and serialisation exceptions into
         * Err instead of letting them escape.
         */
        return try {
            // Example: endpoint /wda/keyboard with session abc becomes /session/abc/wda/keyboard.
            // With requiresSession false, the endpoint is used exactly as given.
            val finalEndpoint = if (requiresSession) {
                val currentSessionId = sessionId
                    ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
                "/session/$currentSessionId$endpoint"
            } else {
                endpoint
            }
            val url = baseUrl + finalEndpoint
            val requestBuilder = Request.Builder().url(url)
            // data is serialised once and reused for the debug log. A null data means no body at
            // all.
            val jsonBody = data?.let { mapper.writeValueAsString(it) }
            val requestBody = jsonBody?.toRequestBody(JSON)

            // A POST without data still sends {}, because OkHttp requires a body for POST, while a
            // DELETE may go without one. The method name is matched without regard to case, so
            // post also works.
            when (method.uppercase(Locale.ROOT)) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }

            val request = requestBuilder.build()
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""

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

                // For any non-2xx status the body is handed to parseWDAError, and the resulting
                // message is what the caller sees.
                if (!response.isSuccessful) {
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err(error)
                }

                if (responseBodyString.isBlank()) {
                    return Ok(Unit as T)
                }

                // Decoding order is: the envelope's value, then the whole body as T, then a plain
                // map whose value entry, or the map itself, is cast to T. Example: a reply of
                // {"value": true} with T Boolean gives true on the first step.
                try {
                    val wdaResponse = mapper.readValue<WDAResponse<T>>(responseBodyString)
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
                    // Reached when the body does not fit the envelope at all, for example a bare
                    // JSON string or array. The same two fallbacks then run in the same order.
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
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
    }

    /**
     * Builds an exception from an error body and never throws. The resulting message text is what
     * getViewHierarchy scans for keywords. A body that is not a JSON object, including an empty
     * one, lands in the catch, and the raw text is kept in the message.
     */
    private fun parseWDAError(response: String): Throwable {
        return try {
            // Try to parse structured WDA error response
            val responseMap = mapper.readValue(response, object : TypeReference<Map<String, Any>>() {})

            // Handle different WDA error response formats
            val errorMessage = when {
                // Format 1: { "value": { "error": "...", "message": "..." } }
                responseMap.containsKey("value") -> {
                    // Example: {"value":{"error":"no such element","message":"gone"}} gives the
                    // message "no such element: gone", and a non-blank stacktrace adds a second
                    // line. A value that is not a map, such as a string, becomes the message as it
                    // is.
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
                    // In this format the stacktrace falls back to a non-blank text, so the message
                    // always gets a Stacktrace line.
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
                    // Example: {"status":7,"message":"x"} gives "Status 7: x". A missing message
                    // becomes "Status error".
                    val status = responseMap["status"]
                    val message = responseMap["message"]?.toString() ?: "Status error"
                    "Status $status: $message"
                }

                // Fallback: Return the full response
                else -> response
            }

            // The result is always a plain Exception, never one of the WDAException types below,
            // so callers can only tell errors apart by their message text.
            Exception(errorMessage)

        } catch (e: Exception) {
            // If parsing fails, return an exception carrying the original response body
            Exception("Failed to parse WDA error response. Raw response: $response", e)
        }
    }

    /**
     * Installs a bundle. This method is currently not implemented.
     */
    fun installApp(appUrl: String): Result<Any?, Throwable> {
        // Returns Err immediately without sending any request.
        logger.warn("App installation is not supported by WebDriverAgent")

        return Err(Exception("App installation is not supported by WebDriverAgent. WebDriverAgent does not have the ability to install apps onto the remote device. This must be accomplished during your environment setup."))
    }

    /**
     * App installation verification is not feasible through WebDriverAgent
     */
    fun isAppInstalled(bundleIdentifier: String): Result<Any?, Throwable> {
        // Returns Err immediately without sending any request, whatever the bundle identifier.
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

        // executeRequest defaults requiresSession to true, so the path becomes
        // /session/{id}/wda/apps/activate. Without a session it returns Err before sending
        // anything.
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
            // Example: a reply of {"value": null} has a null envelope value, so executeRequest
            // returns the whole map. That map's value entry is null, so activation succeeds. A
            // non-empty value entry or any error entry counts as failure, and the value text takes
            // precedence in the message.
            val hasErrorField = responseMap["error"] != null

            when {
                hasError || hasErrorField -> {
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
                    // currentBundleId is updated only on this success branch, so a failed
                    // activation keeps the previous bundle.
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

        // Only a Boolean true, or the exact string true, counts as success. toBooleanStrictOrNull
        // rejects forms such as True or yes, which therefore become false and an Err.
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
                null -> false
                else -> {
                    logger.warn("Unexpected response type: ${response::class.java.simpleName}")
                    false
                }
            }

            // Success - if termination succeeded, clear the current bundle ID
            if (result) {
                // The bundle is cleared only when it names the terminated app, so terminating some
                // other app leaves it in place.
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

        // Jackson yields whole JSON numbers as Int and fractional ones as Double, so both are
        // handled, and a Double is truncated, for example 3.0 becomes 3. A numeric string such as
        // "2" is parsed. Any other type gives Ok(null).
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

            // The mapping uses explicit cases, not the enum ordinal. Example: 4 logs a warning and
            // yields Ok(null) rather than an error. Only transport and HTTP failures reach
            // onFailure.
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

        // executeRequest has already unwrapped value, so response is the inner map. A visible
        // entry that is not a Boolean also counts as false.
        return executeRequest<Map<String, Any>>(
            endpoint = "/wda/keyboard",
            method = "GET"
        ).andThen { response ->
            val isVisible = response["visible"] as? Boolean
            Ok(isVisible ?: false)
        }
    }

    /**
     * Returns the current device orientation.
     */
    fun getOrientation(): Result<String, Throwable> {
        logger.debug("Getting orientation")

        // Session-scoped GET. The decoded value entry is returned as the orientation text without
        // change.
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
        // The body always has bundleId, and it gets arguments and environment only when they are
        // given. Example: launchApp("x", listOf("-a")) sends {"bundleId":"x","arguments":["-a"]}.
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
            // Success needs a map. executeRequest returns a map when the reply's value is an
            // object, and the whole body map when value is null, so both count. A bare string or
            // boolean value is turned into an error.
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

    /**
     * Same request as pressButton(null) or pressButton("home"): a session-scoped POST to
     * /wda/homescreen with the body {}.
     */
    fun wakeUp(): Result<Unit, Throwable> {
        return executeRequest("/wda/homescreen", "POST")
    }

    /**
     * Changing the system language and locale is not supported through WebDriverAgent.
     */
    fun setSysLocale(language: String, locale: String): Result<Any?, Throwable> {
        logger.warn("Setting system locale is not supported by WebDriverAgent")

        return Err(Exception("Setting system locale is not supported by WebDriverAgent. Use xcrun or other tools outside of WDA."))
    }

    fun powerOn(): Result<Unit, Throwable> {
        // Sends the same power button press as powerOff, through pressButton.
        return pressButton("power")
    }

    fun powerOff(): Result<Unit, Throwable> {
        // Sends the same power button press as powerOn, through pressButton.
        return pressButton("power")
    }

    /**
     * "home" (any case) or null goes to the home screen; any other name is pressed as a button.
     */
    fun pressButton(buttonName: String?): Result<Unit, Throwable> {
        // Example: "HOME" or null posts {} to /wda/homescreen, while "volumeUp" posts
        // {"name":"volumeUp"} to /wda/pressButton. Names other than home are passed unchanged, so
        // WDA decides which ones it accepts.
        if (buttonName == null || buttonName.equals("home", ignoreCase = true)) {
            return executeRequest("/wda/homescreen", "POST")
        }
        return executeRequest("/wda/pressButton", "POST", mapOf("name" to buttonName))
    }

    /**
     * Delete/Backspace and Return/Enter are typed as one character through inputText; any other
     * name is a hardware button.
     */
    fun pressKey(name: String): Result<Unit, Throwable> {
        // Matching ignores case using the root locale, so "Enter" types a newline. The typed keys
        // go through inputText and need a session. Every other name, home included, goes to
        // pressButton.
        val key = when (name.lowercase(Locale.ROOT)) {
            "delete", "backspace" -> "\b"
            "return", "enter" -> "\n"
            else -> return pressButton(name)
        }
        return inputText(key)
    }

    fun getAppState(bundleId: String): Result<Int, Throwable> {
        // A session-less GET with the bundle id in the path. executeRequest has already unwrapped
        // the envelope, so the state number is read from a value entry inside that result. A
        // missing or non-numeric entry gives Err.
        val result = executeRequest<Map<String, Any>>("/wda/apps/state/$bundleId", "GET", requiresSession = false)
        return result.andThen { response ->
            val state = (response["value"] as? Number)?.toInt()
            if (state != null) Ok(state) else Err(Exception("Failed to get app state"))
        }
    }

    /**
     * Internal function that handles all WDA requests
     * @param endpoint The endpoint to call (e.g. /apps/launch)
     * @param method HTTP method to use (GET, POST, DELETE)
     * @param data Optional data to send with the request
     * @return Result containing the parsed response value if successful, or an error if failed
     */
    private inline fun <reified T> requestViaWDA(
        endpoint: String,
        method: String,
        data: Any? = null,
        requiresSession: Boolean = true
    ): Result<T, Throwable> {
        // Follows the same steps as executeRequest. The only difference is that it checks for a
        // session up front and then inserts sessionId into the path, instead of reading it into a
        // local value.
        try {
            // For session endpoints, ensure we have a session
            if (requiresSession && sessionId == null) {
                return Err(Exception("No active WDA session for endpoint: $endpoint"))
            }
            
            // Construct endpoint URL
            val finalEndpoint = if (requiresSession) {
                "/session/$sessionId$endpoint"
            } else {
                endpoint
            }
            
            val url = "$baseUrl$finalEndpoint"
            val requestBuilder = Request.Builder().url(url)
            
            // Serialize the request data, if any, as JSON
            val requestBody = if (data != null) {
                mapper.writeValueAsString(data).toRequestBody(JSON)
            } else null
            
            // The method is matched after upper-casing it, so lower-case names work. Anything
            // other than GET, POST or DELETE returns Err before any request is made.
            when (method.uppercase()) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }
            
            val request = requestBuilder.build()
            
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""
                
                // Log full request and response details
                logger.debug("""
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
                """.trimIndent())
                
                if (!response.isSuccessful) {
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err(error)
                }

                // For WDA, an empty response is valid for state-changing operations
                if (responseBodyString.isBlank()) {
                    return Ok(Unit as T)
                }

                // First try to parse as a WDAResponse wrapper
                try {
                    // An envelope with a null value, or a body that fails the envelope parse,
                    // falls through without error to the raw-value and map steps below.
                    val directResponse = mapper.readValue<WDAResponse<T>>(responseBodyString)
                    if (directResponse.value != null) {
                        return Ok(directResponse.value)
                    }
                } catch (e: Exception) {
                    // Fall through to the raw value parse below
                }

                // If the wrapper parse fails or has no value, try to parse as a raw value
                try {
                    val rawValue = mapper.readValue<T>(responseBodyString)
                    return Ok(rawValue)
                } catch (e: Exception) {
                    // If that fails, try to parse as a map
                    try {
                        val mapResponse = mapper.readValue<Map<String, Any>>(responseBodyString)
                        // The value entry wins over the whole map. A body with no value key
                        // returns the entire map cast to T.
                        return Ok((mapResponse["value"] ?: mapResponse) as T)
                    } catch (e: Exception) {
                        logger.error("Failed to parse WDA response: $responseBodyString", e)
                        return Err(Exception("Failed to parse WDA response: ${e.message}"))
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            return Err(e)
        }
    }

    /**
     * Tries every strategy with every locator variant, strategies in the outer loop, and returns
     * the first reply that carries a string element id. Errors along the way are dropped, so the
     * final Err only says nothing matched. Example: back with type id gives 4 strategies times 7
     * variants, up to 28 POSTs.
     */
    fun findElement(locator: String, locatorType: String = "name"): Result<String, Throwable> {
        logger.debug("Finding element: $locator using $locatorType")
        
        // Try multiple strategies in order of preference
        val strategies = when (locatorType) {
            "id" -> listOf("accessibility id", "id", "name", "xpath")
            "name" -> listOf("name", "accessibility id", "xpath")
            else -> listOf(locatorType)
        }

        // Try different variations for common elements
        val locatorVariations = when {
            // The locator is lowercased before the check, so BACK and < Back both take this list.
            // The original locator stays first, so it is tried before the fixed variants.
            locator.lowercase() in listOf("back", "< back", "←") -> listOf(
                locator,
                "Back", 
                "< Back",
                "←",
                "//XCUIElementTypeButton[@name='Back']",
                "//XCUIElementTypeButton[contains(@name,'Back')]",
                "//XCUIElementTypeButton[contains(@label,'Back')]"
            )
            // Any locator containing search or url, in any case, such as Search field, also tries
            // the listed text-field names and XPath expressions.
            locator.contains("search", ignoreCase = true) || locator.contains("url", ignoreCase = true) -> listOf(
                locator,
                "Search or type URL",
                "Search Google or type URL", 
                "//XCUIElementTypeTextField[contains(@name,'Search')]",
                "//XCUIElementTypeTextField[contains(@name,'URL')]",
                "//XCUIElementTypeSearchField[contains(@name,'Search')]"
            )
            else -> listOf(locator)
        }

        for (strategy in strategies) {
            for (locVariant in locatorVariations) {
                val body = mapOf(
                    "using" to strategy,
                    "value" to locVariant
                )

                // POST the lookup to the session's /element endpoint
                val result: Result<Map<String, Any>, Throwable> = run {
                    try {
                        // The session is read on every try. Without one, every try fails at once,
                        // and the method ends with the not-found error after going through all
                        // combinations.
                        val currentSessionId = sessionId
                            ?: return@run Err(Exception("No active WDA session for endpoint: /element"))
                        val url = "$baseUrl/session/$currentSessionId/element"
                        val request = Request.Builder()
                            .url(url)
                            .post(mapper.writeValueAsString(body).toRequestBody(JSON))
                            .build()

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

                            if (!response.isSuccessful) {
                                val error = parseWDAError(responseBodyString)
                                logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                                return@use Err(error)
                            }

                            if (responseBodyString.isBlank()) {
                                @Suppress("CAST_NEVER_SUCCEEDS")
                                return@use Ok(Unit as Map<String, Any>)
                            }

                            // Prefer the wrapped {"value": ...} form, then fall back to a raw map
                            try {
                                val wdaResponse = mapper.readValue<WDAResponse<Map<String, Any>>>(responseBodyString)
                                if (wdaResponse.value != null) {
                                    Ok(wdaResponse.value)
                                } else {
                                    try {
                                        Ok(mapper.readValue<Map<String, Any>>(responseBodyString))
                                    } catch (e2: Exception) {
                                        try {
                                            val map = mapper.readValue<Map<String, Any>>(responseBodyString)
                                            val value = map["value"]
                                            if (value != null) {
                                                @Suppress("UNCHECKED_CAST")
                                                Ok(value as Map<String, Any>)
                                            } else {
                                                Ok(map)
                                            }
                                        } catch (e3: Exception) {
                                            logger.error("Failed to parse WDA response: $responseBodyString", e3)
                                            Err(Exception("Failed to parse WDA response: ${e3.message}"))
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                try {
                                    Ok(mapper.readValue<Map<String, Any>>(responseBodyString))
                                } catch (e2: Exception) {
                                    try {
                                        val map = mapper.readValue<Map<String, Any>>(responseBodyString)
                                        val value = map["value"]
                                        if (value != null) {
                                            @Suppress("UNCHECKED_CAST")
                                            Ok(value as Map<String, Any>)
                                        } else {
                                            Ok(map)
                                        }
                                    } catch (e3: Exception) {
                                        logger.error("Failed to parse WDA response: $responseBodyString", e3)
                                        Err(Exception("Failed to parse WDA response: ${e3.message}"))
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        logger.error("WDA request execution failed for endpoint: /element", e)
                        Err(e)
                    }
                }

                if (result.isOk) {
                    val elementData = result.value
                    // The id is read from the ELEMENT key first and then from the other element
                    // key. A missing or non-string id skips this reply, and the search continues
                    // with the next combination.
                    val elementId = elementData["ELEMENT"] ?: elementData["element-6066-11e4-a52e-4f735466cecf"]
                    
                    if (elementId is String) {
                        logger.debug("Found element with strategy: $strategy, variant: $locVariant")
                        return Ok(elementId)
                    }
                }
            }
        }
        
        return Err(Exception("Element not found with any strategy: $locator"))
    }

    /**
     * Finds elements using the provided locator string and type.
     * @param locator The locator value.
     * @param locatorType The locator strategy sent as "using". Defaults to "name".
     * @return Result containing a list of element IDs or an error.
     */
    @Suppress("UNCHECKED_CAST")
    fun findElements(locator: String, locatorType: String = "name"): Result<List<String>, Throwable> {
        // The locator is sent once with the given strategy. None of the variants that findElement
        // tries are used here.
        val body = mapOf("using" to locatorType, "value" to locator)
        val endpoint = "/elements"

        // Reads the body as a plain list, or as a map whose "value" holds the list
        fun parseAsListOrMap(responseBodyString: String): Result<List<Map<String, Any>>, Throwable> =
            try {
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

        // The labelled run lets the returns inside the use block leave only this block. The
        // session check happens before any request is built.
        val result: Result<List<Map<String, Any>>, Throwable> = run execute@{
            try {
                val currentSessionId = sessionId
                    ?: return@execute Err(Exception("No active WDA session for endpoint: $endpoint"))
                val url = "$baseUrl/session/$currentSessionId$endpoint"
                val request = Request.Builder()
                    .url(url)
                    .post(mapper.writeValueAsString(body).toRequestBody(JSON))
                    .build()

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

                    if (!response.isSuccessful) {
                        val error = parseWDAError(responseBodyString)
                        logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                        return@execute Err(error)
                    }

                    if (responseBodyString.isBlank()) {
                        return@execute Ok(Unit as List<Map<String, Any>>)
                    }

                    try {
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

        // Entries without a string id under either key are dropped, so the result can be shorter
        // than the reply. An empty reply list gives Ok(emptyList()).
        return result.andThen { elements ->
            val elementIds = elements.mapNotNull { element ->
                (element["ELEMENT"] ?: element["element-6066-11e4-a52e-4f735466cecf"]) as? String
            }
            Ok(elementIds)
        }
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
        // x and y are posted as given to the session-scoped /wda/tap/0 endpoint. The path segment
        // is always 0.
        val body = mapOf("x" to x, "y" to y)
        return executeRequest(
            endpoint = "/wda/tap/0",
            method = "POST",
            data = body,
            requiresSession = true,
        )
    }

    /**
     * Session-scoped GET. The value entry is decoded as a map of Int entries, which tapElement
     * reads as x, y, width and height.
     */
    fun getElementRect(elementId: String): Result<Map<String, Int>, Throwable> =
        executeRequest("/element/$elementId/rect", "GET")

    fun tapElement(elementId: String): Result<*, Throwable> {
        val rectResult = getElementRect(elementId)

        return if (rectResult.isOk) {
            val rect = rectResult.value
            // Taps the centre of the rect using integer division. Example: x 10 and width 101 give
            // 10 + 50 = 60. A failed rect lookup returns its Err without tapping.
            val x = rect["x"]!! + rect["width"]!! / 2
            val y = rect["y"]!! + rect["height"]!! / 2
            tapCoordinates(x.toDouble(), y.toDouble())
        } else {
            rectResult
        }
    }

    fun doubleTapElement(elementId: String): Result<*, Throwable> {
        // Order: the WDA doubleTap endpoint is posted first. Only if that succeeds are two
        // tapElement calls made 100 ms apart, each reading the rect again. The result is the first
        // failure, or else the last tap's result.
        val tapResult = executeRequest<Unit>("/wda/element/$elementId/doubleTap", "POST")
        return if (tapResult.isOk) {
            val firstTapResult = tapElement(elementId)
            if (firstTapResult.isOk) {
                Thread.sleep(100)
                tapElement(elementId)
            } else {
                firstTapResult
            }
        } else {
            tapResult
        }
    }

    fun longPress(
        x: Double,
        y: Double,
        duration: Double,
    ): Result<Unit, Throwable> {
        // x, y and duration are posted unchanged to /wda/touchAndHold under the session. The log
        // message reads duration as seconds.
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
        // The start and end points are sent as fromX/fromY and toX/toY, with duration passed
        // unchanged. The call needs a session.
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

    fun inputText(text: String): Result<Unit, Throwable> {
        logger.debug("Inputting text: $text")
        // The text is split into one string per character, for example "ab" becomes ["a","b"], and
        // the list is posted as value to the session's /wda/keys. pressKey relies on this to send
        // "\b" or "\n" as a single key.
        val textArray = text.map { it.toString() }
        val endpoint = "/wda/keys"
        val method = "POST"
        val data: Any? = mapOf("value" to textArray)
        return try {
            // The session check returns Err before anything is serialised or built.
            val currentSessionId = sessionId
                ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
            val finalEndpoint = "/session/$currentSessionId$endpoint"
            val url = baseUrl + finalEndpoint
            val requestBuilder = Request.Builder().url(url)
            val requestBody: RequestBody? = data?.let { mapper.writeValueAsString(it).toRequestBody(JSON) }
            when (method.uppercase(Locale.ROOT)) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }
            val request = requestBuilder.build()
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""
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
                // A blank reply counts as success. Non-blank replies are decoded with Unit as the
                // target type, and parseMapResponse is the last step when neither the envelope nor
                // a bare Unit fits.
                if (responseBodyString.isBlank()) {
                    return Ok(Unit)
                }
                // Try the WDA envelope first, then the raw value, then a plain map
                try {
                    val wdaResponse = mapper.readValue(responseBodyString, object : TypeReference<WDAResponse<Unit>>() {})
                    if (wdaResponse.value != null) {
                        Ok(wdaResponse.value)
                    } else {
                        try {
                            Ok(mapper.readValue(responseBodyString, object : TypeReference<Unit>() {}))
                        } catch (e2: Exception) {
                            parseMapResponse(responseBodyString)
                        }
                    }
                } catch (e: Exception) {
                    try {
                        Ok(mapper.readValue(responseBodyString, object : TypeReference<Unit>() {}))
                    } catch (e2: Exception) {
                        parseMapResponse(responseBodyString)
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
    }

    /**
     * Last fallback for inputText: reads the body as a map and takes its value entry, or the whole
     * map, as the result. Any exception from reading or casting becomes Err after the raw body is
     * logged.
     */
    private fun parseMapResponse(responseBodyString: String): Result<Unit, Throwable> {
        return try {
            val map = mapper.readValue(responseBodyString, object : TypeReference<Map<String, Any?>>() {})
            val value = map["value"]
            if (value != null) {
                Ok(value as Unit)
            } else {
                Ok(map as Unit)
            }
        } catch (e3: Exception) {
            logger.error("Failed to parse WDA response: $responseBodyString", e3)
            Err(Exception("Failed to parse WDA response: ${e3.message}"))
        }
    }

    fun dismissKeyboard(): Result<Unit, Throwable> {
        logger.debug("Dismissing keyboard")
        // Session-scoped POST with the body {}, since no data is passed.
        return executeRequest("/wda/keyboard/dismiss", method = "POST")
    }

    fun setLocation(latitude: Double, longitude: Double): Result<Unit, Throwable> {
        logger.debug("Setting location to ($latitude, $longitude)")
        // latitude and longitude are posted unchanged. requiresSession is false, so the path has
        // no /session/{id} prefix and works before createSession.
        val locationData = mapOf("latitude" to latitude, "longitude" to longitude)
        
        // Note: This endpoint doesn't need a session
        return executeRequest("/wda/simulator/location", method = "POST", requiresSession = false, data = locationData)
    }

    fun setOrientation(orientation: String): Result<Unit, Throwable> {
        logger.debug("Setting orientation to: $orientation")
        // The orientation is uppercased before the session-scoped POST, for example landscape
        // becomes LANDSCAPE.
        return executeRequest<Unit>(
            endpoint = "/orientation",
            method = "POST",
            data = mapOf("orientation" to orientation.uppercase())
        )
    }
    fun clearKeychain(): Result<Unit, Throwable> {
        logger.debug("Clearing keychain")
        // DELETE with no body and no session prefix, so it does not depend on createSession.
        return executeRequest<Unit>(
            endpoint = "/wda/keychain",
            method = "DELETE",
            requiresSession = false
        )
    }

    fun takeScreenshot(): Result<ByteArray, Throwable> {
        logger.debug("Taking screenshot")
        return executeRequest<String>("/screenshot", "GET")
            .andThen { base64String ->
                try {
                    // The value string is decoded with the basic Base64 decoder, which rejects
                    // line breaks and other characters outside the alphabet. That
                    // IllegalArgumentException becomes Err instead of escaping.
                    Ok(Base64.getDecoder().decode(base64String))
                } catch (e: IllegalArgumentException) {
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
            // The delete result is ignored. The two sleeps make the method wait 3 s in total
            // before creating the session again, and createSession itself deletes any session
            // still marked active.
            logger.debug("Cleared WDA session to reset accessibility state")

            // Step 3: Create a new session with the preserved bundle ID
            Thread.sleep(2000) // Wait for WDA to stabilize
            // Success depends only on the new session. On failure, sessionId may be null, so later
            // session-scoped calls return Err until a session is created.
            val sessionResult = createSession(bundleIdToPreserve)
            if (sessionResult.isOk) {
                logger.info("Successfully reset WDA state with bundle ID: $bundleIdToPreserve")
                Ok(Unit)
            } else {
                Err(Exception("Failed to create session after WDA reset: ${sessionResult.error}"))
            }
        } catch (e: Exception) {
            logger.error("Failed to reset WDA state", e)
            Err(e)
        }
    }

    fun stopScreenRecording(recordingId: String): Result<ByteArray, Throwable> {
        logger.debug("Stopping screen recording: $recordingId")
        // Session-scoped DELETE with no body. The reply's value string is Base64-decoded into the
        // recording bytes.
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

        val result: Result<String, Throwable> = try {
            val currentSessionId = sessionId
            if (currentSessionId == null) {
                Err(Exception("No active WDA session for endpoint: $endpoint"))
            } else {
                val url = "$baseUrl/session/$currentSessionId$endpoint"
                val requestBuilder = Request.Builder().url(url)
                val requestBody: RequestBody? = null
                // method is fixed to DELETE here, so only the third branch runs, and it sends no
                // body.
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
                        if (!response.isSuccessful) {
                            val error = parseWDAError(responseBodyString)
                            logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                            Err(error)
                        } else if (responseBodyString.isBlank()) {
                            // Unit is not a String, so this cast fails and is reported by the catch below
                            Ok(Unit as String)
                        } else {
                            try {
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

        // Base64 decode failures become Err, the same way they do in takeScreenshot.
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
        // Calls the session-less /status endpoint, so it works without a session and only reports
        // whether WDA answered with a 2xx status and a decodable reply.
        return getDeviceInfo().isOk
    }

    fun close() {
        // The session is deleted before the client shuts down, because the DELETE request needs
        // the client. A failed delete does not stop the shutdown.
        if (sessionId != null) {
            deleteSession() // Clean up the session
        }
        // Gracefully shut down the client's resources
        httpClient.dispatcher.executorService.shutdown()
        // Idle pooled connections are closed after the dispatcher's executor has been shut down.
        httpClient.connectionPool.evictAll()
    }

    /**
     * A member extension on kotlin.Result<Unit>, so it can only be called inside WDAClient or with
     * an instance in scope. Success gives Unit, and failure rethrows the stored exception.
     */
    fun ActionResult.throwOnFailure(): Unit = exceptionOrNull()?.let { rethrow<Throwable>(it) }
        ?: Unit

    /**
     * The generic cast is erased at runtime, so the original Throwable is thrown unchanged
     * whatever T is.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T: Throwable> rethrow(thrown: Throwable): Nothing = throw thrown as T

    /**
     * A node of the tree built by parseWDAElement. rect always holds x, y, width and height, with
     * 0 for missing values, and children is empty for leaves.
     */
    data class WDAElement(
        val type: String,
        val name: String?,
        val label: String?,
        val value: String?,
        val enabled: Boolean,
        val visible: Boolean,
        val selected: Boolean,
        val rect: Map<String, Int>,
        val children: List<WDAElement>
    )

    /**
     * Each field defaults to 0 and unknown keys are ignored, so a partial rect object still
     * decodes.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class WDARectangle(
        val x: Int = 0,
        val y: Int = 0,
        val width: Int = 0,
        val height: Int = 0
    )
}

// Helper class for parsing WDA error responses
data class WDAErrorResponse(
    val value: WDAErrorValue
)

// Helper class for the error value in WDA responses
data class WDAErrorValue(
    val error: String?,
    val message: String?,
    val stacktrace: String? = null
)


/**
 * Custom exceptions for WDA-specific errors
 */
sealed class WDAException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * Matches the WDA error string exactly, including case. Example: timeout gives this
         * package's TimeoutException and no such element gives ElementNotFoundException. Any other
         * string, invalid argument included, gives UnknownWDAErrorException with the message "WDA
         * error [code]: message". InvalidArgumentException is never produced here.
         */
        fun newInstance(wdaError: String, message: String, cause: Throwable? = null): WDAException {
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

/**
 * Integer coordinates, with duration defaulting to 1.0. swipe takes Double values, so these must
 * be converted before passing them.
 */
data class SwipeParams(
    val fromX: Int,
    val fromY: Int,
    val toX: Int,
    val toY: Int,
    val duration: Double = 1.0
)

/**
 * queryAppState maps the numbers 0 to 3 onto these with explicit cases, so reordering the
 * constants does not change that mapping.
 */
enum class AppState { NOT_INSTALLED, NOT_RUNNING, RUNNING_IN_BACKGROUND, RUNNING_IN_FOREGROUND }

/**
 * This is kotlin.Result, not the michaelbull Result imported in this file; throwOnFailure is the
 * only member here that works with it.
 */
typealias ActionResult = kotlin.Result<Unit>
