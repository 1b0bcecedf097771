/*
 * Holds a session id and its capabilities map, and neither field has a default.
 */
package ios.wda

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
public data class SessionValue(val sessionId: String, val capabilities: Map<String, Any?>)
