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

class WDAClient(
    private val baseUrl: String,
    private val logger: Logger,
) {
    /**
     * NON_NULL keeps null fields out of request bodies. Ignoring unknown properties lets extra WDA
     * response fields parse without error.
     */
    private val mapper = jacksonObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    /**
     * Every call blocks for up to 30 s per phase; retryOnConnectionFailure lets OkHttp retry
     * dropped connections itself.
     */
    private val httpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    private var sessionId: String? = null
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null

    /**
     * Returns the first element id found by trying every strategy against every locator variant.
     * Err comes only after all combinations fail, so individual request errors never surface.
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
            // The comparison is case-insensitive, so "Back" and "< BACK" also match. The caller's
            // own string is always tried first, even if that repeats a later variant.
            locator.lowercase() in listOf("back", "< back", "←") -> listOf(
                locator,
                "Back", 
                "< Back",
                "←",
                "//XCUIElementTypeButton[@name='Back']",
                "//XCUIElementTypeButton[contains(@name,'Back')]",
                "//XCUIElementTypeButton[contains(@label,'Back')]"
            )
            // This is a substring match, so any locator containing "search" or "url" gets these
            // extra variants.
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

        // Strategies form the outer loop and variants the inner one, and the first match wins. In
        // the worst case this costs strategies × variants requests: locatorType "id" with locator
        // "back" is 4 × 7 = 28 calls, each bounded by the 30 s timeouts.
        for (strategy in strategies) {
            for (locVariant in locatorVariations) {
                val body = mapOf(
                    "using" to strategy,
                    "value" to locVariant
                )

                // POST the lookup to the session's /element endpoint
                val result: Result<Map<String, Any>, Throwable> = run {
                    try {
                        // The session id is read on every attempt. Without a session, each attempt
                        // is an Err, and the call ends with the generic not-found error.
                        val currentSessionId = sessionId
                            ?: return@run Err(Exception("No active WDA session for endpoint: /element"))
                        val url = "$baseUrl/session/$currentSessionId/element"
                        val request = Request.Builder()
                            .url(url)
                            .post(mapper.writeValueAsString(body).toRequestBody(JSON))
                            .build()

                        // use closes the response body on every return path.
                        httpClient.newCall(request).execute().use { response ->
                            val responseBodyString = response.body?.string() ?: ""
                            // Logs the full request, response and session state at debug level for
                            // each attempt.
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

                            // A non-2xx status only fails this attempt; the loops move on to the
                            // next variant.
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
                                // The wrapped {"value": ...} form is tried first. A null value
                                // falls back to reading the body as a plain map.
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
                        // Network failures and timeouts become Err here so that the search keeps
                        // going instead of throwing.
                        logger.error("WDA request execution failed for endpoint: /element", e)
                        Err(e)
                    }
                }

                if (result.isOk) {
                    val elementData = result.value
                    // Accepts both the legacy "ELEMENT" key and the W3C WebDriver element
                    // reference key.
                    val elementId = elementData["ELEMENT"] ?: elementData["element-6066-11e4-a52e-4f735466cecf"]
                    
                    // A missing or non-string id counts as no match, and the search continues.
                    if (elementId is String) {
                        logger.debug("Found element with strategy: $strategy, variant: $locVariant")
                        return Ok(elementId)
                    }
                }
            }
        }
        
        return Err(Exception("Element not found with any strategy: $locator"))
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
