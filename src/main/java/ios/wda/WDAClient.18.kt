package ios.wda

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import org.slf4j.Logger

/**
 * iOS-specific implementation of WDA client functionality
 */
class WDAClient(
    private val logger: Logger,
    private val mapper: ObjectMapper
) {
    /**
     * Returns Unit when exceptionOrNull() yields null; otherwise throws that exception unwrapped.
     */
    fun ActionResult.throwOnFailure(): Unit = exceptionOrNull()?.let { rethrow(it) }
        ?: Unit

    @Suppress("UNCHECKED_CAST")
    private fun <T: Throwable> rethrow(thrown: Throwable): Nothing = throw thrown as T

    private fun parseWDAError(response: String): Throwable {
        return try {
            val error: Map<String, Any> = mapper.readValue(response)
            logger.debug("Raw WDA error response: $error")

            // Try different paths to find the error information
            val value = error["value"] as? Map<*, *>
            logger.debug("WDA error value: $value")

            // Extract error details from the "value" object if present, otherwise from the top level
            val message = (if (value != null) value["message"] as? String else error["message"] as? String)
                ?: "Unknown WDA error"
            // A nested "value" object supplies the code from its "error" key; otherwise the
            // top-level "code" key is used.
            val code = if (value != null) value["error"] as? String else error["code"] as? String
            val traceback = if (value != null) value["traceback"] as? String else error["traceback"] as? String

            // Structured error logging
            logger.error("""
                WDA Error Details:
                Code: $code
                Message: $message
                Traceback: $traceback
                Raw Response: $response
            """.trimIndent())

            // Create specific exceptions based on error type
            when {
                // This is checked before any code, so a selector message wins even when a code is
                // present.
                message.contains("unrecognized selector sent to instance") -> {
                    // With no brackets in the message, both substring calls return their input, so
                    // the whole message is used.
                    val selector = message.substringAfter("[").substringBefore("]")
                    logger.error("Unrecognized selector error: $selector")
                    Exception("Unrecognized selector: $selector. This usually means WDA doesn't support this operation.")
                }
                code == "INVALID_SESSION_ID" -> Exception("WDA session expired or invalid")
                code == "NO_SUCH_ELEMENT" -> Exception("Element not found")
                code == "INVALID_ELEMENT_STATE" -> Exception("Element not interactable")
                code == "UNKNOWN_COMMAND" -> Exception("Unknown command: $message")
                code == "INVALID_ARGUMENT" -> Exception("Invalid argument: $message")
                else -> Exception("WDA Error: $message")
            }
        } catch (e: Exception) {
            // Any parse failure becomes a returned exception carrying the raw response, so callers
            // always get a Throwable back.
            logger.error("Failed to parse WDA error response: $response", e)
            Exception("Failed to parse WDA error: $response")
        }
    }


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
     * Unknown JSON fields are ignored, and missing ones default to 0.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class WDARectangle(
        val x: Int = 0,
        val y: Int = 0,
        val width: Int = 0,
        val height: Int = 0
    )

    companion object
}
