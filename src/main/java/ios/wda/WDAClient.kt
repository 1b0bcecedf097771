package ios.wda

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.andThen
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

/**
 * Client for communicating with WebDriverAgent on iOS devices
 */
class WDAClient(
    private val baseUrl: String,
    private val deviceId: String,
    private val timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS
) {
    private val logger = LoggerFactory.getLogger(WDAClient::class.java)
    
    /**
     * Read timeout is twice the connect timeout, and the call timeout caps the whole call at 30
     * times it: 1800 s with the default 60.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds * 2, TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .callTimeout(timeoutSeconds * 30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(false)
        .build()
    
    private val mapper = jacksonObjectMapper().apply {
        // Fields in WDA replies that SessionValue does not declare are ignored rather than failing
        // the parse.
        configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
    
    /**
     * These three fields change only when a session is created successfully.
     */
    private var sessionId: String? = null
    private var isSessionActive = false
    private var currentBundleId: String? = null
    
    companion object {
        private const val DEFAULT_TIMEOUT_SECONDS = 60L
        
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
    
    /**
     * Start a new WDA session for the specified bundle
     */
    fun createSession(bundleId: String): Result<String, Throwable> {
        logger.info("Creating WDA session for bundle: $bundleId on device $deviceId")
        
        // Delete existing session if active
        if (isSessionActive && sessionId != null) {
            logger.warn("Active session exists. Deleting before creating new one.")
            deleteSession()
        }
        
        // This follows the W3C WebDriver new-session format, with every capability under
        // capabilities.alwaysMatch.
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
        val result: Result<SessionValue, Throwable> = try {
            val requestJson = mapper.writeValueAsString(capabilities)
            val request = Request.Builder()
                .url(url)
                .post(requestJson.toRequestBody(JSON))
                .build()
            
            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""
                
                // The logged session state is from before this creation, because it is updated
                // only after the response is parsed.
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
                
                if (!response.isSuccessful) {
                    // A failure status is turned into an error from the body rather than from the
                    // status code.
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    // return@use leaves only the use block, so this Err becomes result and the
                    // response is still closed.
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
                            Ok(value as SessionValue)
                        } else {
                            Ok(map as SessionValue)
                        }
                    } catch (e3: Exception) {
                        logger.error("Failed to parse WDA response: $responseBodyString", e3)
                        Err(Exception("Failed to parse WDA response: ${e3.message}"))
                    }
                }
                
                // Parsing order: first the {"value": ...} envelope, then the bare body as
                // SessionValue, then a raw map using its "value" entry or the whole map.
                try {
                    val wdaResponse = mapper.readValue<WDAResponse<SessionValue>>(responseBodyString)
                    // An envelope without a value also falls through to the fallbacks.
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
        
        // Session fields are written only on Ok, so a failed creation leaves them as they were
        // after any earlier delete.
        return result.andThen { sessionValue ->
            val newSessionId = sessionValue.sessionId
            sessionId = newSessionId
            isSessionActive = true
            currentBundleId = bundleId
            logger.info("WDA session created successfully: $newSessionId for bundle: $bundleId")
            Ok(newSessionId)
        }
    }
    
}
