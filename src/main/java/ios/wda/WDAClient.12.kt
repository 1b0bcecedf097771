package ios.wda

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

class WDAClient(private val mapper: ObjectMapper) {
    private val httpClient = OkHttpClient()
    private val baseUrl = "http://localhost:*"
    private val logger: Logger = LoggerFactory.getLogger(WDAClient::class.java)

    private var sessionId: String? = null
    private var isSessionActive = false
    private var currentBundleId: String? = null

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    fun inputText(text: String): Result<Unit, Throwable> {
        logger.debug("Inputting text: $text")
        // Each UTF-16 char becomes its own string, so "hi" is sent as ["h","i"] and a surrogate
        // pair splits into two entries.
        val textArray = text.map { it.toString() }
        val endpoint = "/wda/keys"
        val method = "POST"
        val data: Any? = mapOf("value" to textArray)
        return try {
            // Without a session this returns Err before any HTTP call is built.
            val currentSessionId = sessionId
                ?: return Err(Exception("No active WDA session for endpoint: $endpoint"))
            val finalEndpoint = "/session/$currentSessionId$endpoint"
            val url = baseUrl + finalEndpoint
            val requestBuilder = Request.Builder().url(url)
            // The body here is {"value":["h","i"]} for "hi".
            val requestBody: RequestBody? = data?.let { mapper.writeValueAsString(it).toRequestBody(JSON) }
            // Locale.ROOT keeps the uppercasing independent of the default locale.
            when (method.uppercase(Locale.ROOT)) {
                "GET" -> requestBuilder.get()
                "POST" -> requestBuilder.post(requestBody ?: "{}".toRequestBody(JSON))
                "DELETE" -> requestBuilder.delete(requestBody)
                else -> return Err(IllegalArgumentException("Unsupported HTTP method: $method"))
            }
            val request = requestBuilder.build()
            // use closes the response on every path, including the early Err and Ok returns
            // inside.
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
                // Non-2xx bodies go only to parseWDAError and never to the success parsing below.
                if (!response.isSuccessful) {
                    val error = parseWDAError(responseBodyString)
                    logger.error("WDA Request Failed: HTTP ${response.code} to $url. Error: $error")
                    return Err(error)
                }
                // A 2xx reply with a blank body counts as success without any JSON parsing.
                if (responseBodyString.isBlank()) {
                    return Ok(Unit)
                }
                // Try the WDA envelope first, then the raw value, then a plain map
                try {
                    val wdaResponse = mapper.readValue(responseBodyString, object : TypeReference<WDAResponse<Unit>>() {})
                    // An envelope whose value is null falls through to the same raw and map parses
                    // used when the envelope fails.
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
            // Network and mapping exceptions become Err here, while the Err returns above bypass
            // this catch.
            logger.error("WDA request execution failed for endpoint: $endpoint", e)
            Err(e)
        }
    }

    /**
     * Prefers the "value" entry and falls back to the whole map. A parse failure keeps only its
     * message in the Err and logs the full body.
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
}
