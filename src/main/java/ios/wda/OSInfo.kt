/*
 * OS name, version and SDK version from JSON, each null when absent.
 */
package ios.wda

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
public data class OSInfo(val name: String? = null, val version: String? = null, val sdkVersion: String? = null)
