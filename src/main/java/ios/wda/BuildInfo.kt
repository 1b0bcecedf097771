/*
 * Holds a build's time and bundle identifier parsed from JSON.
 */
package ios.wda

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class BuildInfo(val time: String? = null, val productBundleIdentifier: String? = null)
