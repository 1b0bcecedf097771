/*
 * Generic Jackson envelope holding a reply's payload and session id.
 */
package ios.wda

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Extra JSON fields are ignored rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class WDAResponse<T>(
    val value: T?,
    val sessionId: String?
)
