package ios.wda

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger

/**
 * Each call is scoped to the WDA session held in sessionId, which must be set before any element
 * command can succeed.
 */
class WDAClient(
    private val baseUrl: String,
    private val logger: Logger
) {
    private val mapper = ObjectMapper().registerModule(KotlinModule.Builder().build())
    private val httpClient = OkHttpClient.Builder().build()

    private var sessionId: String? = null
    private var isSessionActive: Boolean = false
    private var currentBundleId: String? = null

    fun getElementRect(elementId: String): Result<Map<String, Int>, Throwable> =
        executeRequest("GET", "/element/$elementId/rect")

    /**
     * Taps the centre of the element's rect, using integer division. For example, x=10 and
     * width=101 gives 10 + 50 = 60. A missing x, y, width or height key throws instead of
     * returning Err.
     */
    fun tapElement(elementId: String): Result<*, Throwable> {
        val rectResult = getElementRect(elementId)

        return if (rectResult.isOk) {
            val rect = rectResult.value
            val x = rect["x"]!! + rect["width"]!! / 2
            val y = rect["y"]!! + rect["height"]!! / 2
            tapCoordinates(x.toDouble(), y.toDouble())
        } else {
            // A failed rect lookup is passed back unchanged, and no tap is sent.
            rectResult
        }
    }

    /**
     * The two centre taps, 100 ms apart, are sent only after the doubleTap endpoint succeeds. The
     * first failing step's Result is returned.
     */
    fun doubleTapElement(elementId: String): Result<*, Throwable> {
        val tapResult = executeRequest<Unit>("POST", "/wda/element/$elementId/doubleTap")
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

    private inline fun <reified T> executeRequest(
        method: String,
        endpoint: String,
        body: Any? = null
    ): Result<T, Throwable> {
        return try {
            val currentSessionId = sessionId
            // Without a session, no request goes out and the caller gets Err.
            if (currentSessionId == null) {
                return Err(Exception("No active WDA session for endpoint: $endpoint"))
            }
            // Every endpoint is prefixed with /session/<id>, so callers pass only the part after
            // it.
            val finalEndpoint = "/session/$currentSessionId$endpoint"
            val url = "${baseUrl}${finalEndpoint}"

            val request = Request.Builder()
                .url(url)
                .apply {
                    when (method.uppercase()) {
                        "GET" -> get()
                        "POST" -> post((body?.let { mapper.writeValueAsString(it) } ?: "{}").toRequestBody(JSON))
                        "DELETE" -> delete(null)
                        else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
                    }
                }
                .build()

            httpClient.newCall(request).execute().use { response ->
                val responseBodyString = response.body?.string() ?: ""

                logger.debug("""
                    WDA Request Details:
                    URL: $url
                    Method: $method
                    Headers: ${request.headers}
                    Body: ${body?.let { mapper.writeValueAsString(it) }}
                    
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
                    val errorBody = responseBodyString
                    val error = parseWDAError(errorBody)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    Err(error)
                } else {
                    // An empty 2xx body is reported as Ok(Unit), whatever T is.
                    if (responseBodyString.isBlank()) {
                        Ok(Unit as T)
                    } else {
                        // Try the WDA envelope first, then the bare type, then a raw map with an optional "value" entry
                        try {
                            val wdaResponse = mapper.readValue(responseBodyString, object : TypeReference<WDAResponse<T>>() {})
                            // An envelope whose value is null falls through to parsing the body as
                            // bare T, then as a map.
                            if (wdaResponse.value != null) {
                                Ok(wdaResponse.value)
                            } else {
                                try {
                                    val directResult = mapper.readValue<T>(responseBodyString, object : TypeReference<T>() {})
                                    Ok(directResult)
                                } catch (e: Exception) {
                                    try {
                                        val typeRef = object : TypeReference<Map<String, Any>>() {}
                                        val jsonMap = mapper.readValue(responseBodyString, typeRef)
                                        val nestedValue = jsonMap["value"]
                                        // Order matters here. A map's "value" entry wins, and the
                                        // whole map is returned only when that entry is absent or
                                        // null.
                                        if (nestedValue != null) {
                                            Ok(nestedValue as T)
                                        } else {
                                            Ok(jsonMap as T)
                                        }
                                    } catch (e2: Exception) {
                                         logger.error("Failed to parse WDA response: $responseBodyString", e2)
                                         Err(Exception("Failed to parse WDA response: ${e2.message}"))
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // The body did not parse as an envelope, so the same bare-T and map
                            // fallbacks are tried.
                            try {
                                val directResult = mapper.readValue<T>(responseBodyString, object : TypeReference<T>() {})
                                Ok(directResult)
                            } catch (e2: Exception) {
                                 try {
                                     val typeRef = object : TypeReference<Map<String, Any>>() {}
                                     val jsonMap = mapper.readValue(responseBodyString, typeRef)
                                     val nestedValue = jsonMap["value"]
                                     if (nestedValue != null) {
                                         Ok(nestedValue as T)
                                     } else {
                                         Ok(jsonMap as T)
                                     }
                                 } catch (e3: Exception) {
                                      logger.error("Failed to parse WDA response: $responseBodyString", e3)
                                      Err(Exception("Failed to parse WDA response: ${e3.message}"))
                                 }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
