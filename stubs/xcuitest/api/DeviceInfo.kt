// Stand-in for the host automation framework's device info, which no registry serves: the four
// sizes and the description that ios.wda.XCTestIOSDevice.deviceInfo() passes.
package xcuitest.api

data class DeviceInfo(
    val widthPixels: Int,
    val heightPixels: Int,
    val widthPoints: Int,
    val heightPoints: Int,
    val description: String,
)
