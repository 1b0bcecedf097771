// Stand-in for the host automation framework's device driver interface, which no registry
// serves: only the members that ios.wda.XCTestIOSDevice overrides, with the same signatures.
package device

import com.github.michaelbull.result.Result
import hierarchy.ViewHierarchy
import okio.Sink
import xcuitest.api.DeviceInfo
import java.io.InputStream

interface IOSDevice {
    val deviceId: String?
    fun open()
    fun deviceInfo(): DeviceInfo
    fun viewHierarchy(excludeKeyboardElements: Boolean): ViewHierarchy
    fun tap(x: Int, y: Int)
    fun longPress(x: Int, y: Int, durationMs: Long)
    fun scroll(xStart: Double, yStart: Double, xEnd: Double, yEnd: Double, duration: Double)
    fun input(text: String)
    fun pressKey(name: String)
    fun pressButton(name: String)
    fun eraseText(charactersToErase: Int)
    fun addMedia(path: String)
    fun isScreenStatic(): Boolean
    fun isShutdown(): Boolean
    fun setPermissions(id: String, permissions: Map<String, String>)
    fun install(stream: InputStream)
    fun uninstall(id: String)
    fun clearAppState(id: String)
    fun clearKeychain(): Result<Unit, Throwable>
    fun launch(id: String, launchArguments: Map<String, Any>)
    fun stop(id: String)
    fun isKeyboardVisible(): Boolean
    fun openLink(link: String): Result<Unit, Throwable>
    fun takeScreenshot(out: Sink, compressed: Boolean)
    fun startScreenRecording(out: Sink): Result<Nothing, Throwable>
    fun setLocation(latitude: Double, longitude: Double): Result<Unit, Throwable>
    fun setOrientation(orientation: String)
    fun close()
}
