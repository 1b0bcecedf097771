/*
 * Device status parsed from JSON, and a missing ready flag reads as false.
 */
package ios.wda

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class DeviceInfo(
    val state: String? = null,
    val os: OSInfo? = null,
    val ready: Boolean = false,
    val build: BuildInfo? = null,
)
