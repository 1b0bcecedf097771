/*
 * Implements IOSDevice on top of a WDAClient, turning each device operation into a WDA call
 * wrapped by execute, which rethrows crash-like and timeout-like failures as IOSDeviceErrors. open
 * creates a WDA session, and close deletes it before closing the client. viewHierarchy parses the
 * raw source map tree into WDAElement records, falling back to the client's session-based
 * hierarchy. It then converts those records into AXElement nodes and records the tree depth.
 * Several operations are unsupported: they throw IllegalStateException, return an Err, or return
 * fixed values.
 */
package ios.wda

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result

import device.IOSDevice

import hierarchy.AXElement
import hierarchy.AXFrame
import hierarchy.ViewHierarchy

import ios.IOSDeviceErrors

import java.io.InputStream

import maestro.utils.DepthTracker

import okio.Sink
import okio.buffer

import org.slf4j.LoggerFactory

import xcuitest.api.DeviceInfo

/**
 * Holds no state of its own beyond the client; every session, gesture and app operation is
 * delegated to wdaClient.
 */
class XCTestIOSDevice(
    override val deviceId: String?,
    private val wdaClient: WDAClient,
) : IOSDevice {

    private val logger = LoggerFactory.getLogger(XCTestIOSDevice::class.java)

    override fun open() {
        logger.trace("Opening a connection to WDA")
        // Create a new session when connecting
        val defaultBundleId = "com.apple.Preferences"
        // A failed session result is logged and rethrown as a plain Exception, so the device is
        // unusable after a failed open.
        val sessionResult = wdaClient.createSession(defaultBundleId)
        
        when {
            sessionResult.isOk -> {
                logger.info("WDA session created successfully: ${sessionResult.value}")
            }
            else -> {
                val error = sessionResult.error
                logger.error("Failed to create WDA session: $error")
                throw Exception("Failed to create WDA session: $error")
            }
        }
    }

    override fun deviceInfo(): DeviceInfo {
        return DeviceInfo(390, 844, 390, 844, "Remote Device")
    }

    /**
     * Yields a Result from one of three sources, in order: the parsed raw source, the
     * session-based hierarchy when parsing yields nothing or throws, and one more session-based
     * attempt if the chosen result is an Err.
     */
    override fun viewHierarchy(excludeKeyboardElements: Boolean): ViewHierarchy {
        return execute {
            // First try to get the raw source
            val rawSourceResult = wdaClient.getRawSource()
            val hierarchyResult = if (rawSourceResult.isOk) {
                // Parse the raw source response from WDA
                val rawHierarchy = rawSourceResult.value
                try {
                    // Parse the raw WDA response
                    @Suppress("UNCHECKED_CAST")
                    val valueNode = when {
                        // WDA wraps its payload under a "value" key; if that entry is not a map,
                        // the safe cast yields null and the session-based path is used.
                        rawHierarchy is Map<*, *> && rawHierarchy.containsKey("value") ->
                            rawHierarchy["value"] as? Map<String, Any?>
                        else -> rawHierarchy
                    }
                    if (valueNode != null) {
                        Ok(parseWDAElementFromMap(valueNode))
                    } else {
                        // If no element tree is found, try the session-based approach
                        wdaClient.getViewHierarchy(excludeKeyboardElements)
                    }
                } catch (e: Exception) {
                    // Any exception while parsing, including a ClassCastException from a child
                    // that is not a map, lands here rather than failing the whole call.
                    logger.warn("Failed to parse raw source, falling back to session-based approach", e)
                    wdaClient.getViewHierarchy(excludeKeyboardElements)
                }
            } else {
                // Pass the raw source error on
                Err(rawSourceResult.error)
            }
            // An Err here comes either from getRawSource itself or from the fallback call, and
            // both cases lead to the same retry.
            val hierarchy = if (hierarchyResult.isOk) {
                hierarchyResult.value
            } else {
                // If both approaches fail, try one more time with the session-based approach
                logger.warn("Both raw source and session-based approaches failed, trying one more time with session")
                val retryResult = wdaClient.getViewHierarchy(excludeKeyboardElements)
                if (retryResult.isOk) {
                    retryResult.value
                } else {
                    // The retry's error is thrown unchanged from inside execute, so a message
                    // mentioning a crash or a timeout is still remapped.
                    throw retryResult.error
                }
            }

            // Depth is computed once on the converted tree and reported to DepthTracker before the
            // hierarchy is returned.
            val axElement = convertElement(hierarchy)
            ViewHierarchy(axElement, calculateDepth(axElement)).also {
                DepthTracker.trackDepth(it.depth)
            }
        }
    }

    /**
     * A leaf counts as 1, and each level adds 1 to its deepest child; a root with one child that
     * has two leaves gives 3.
     */
    private fun calculateDepth(element: AXElement): Int {
        return if (element.children.isEmpty()) 1 else 1 + element.children.map { calculateDepth(it) }.max()
    }

    override fun tap(x: Int, y: Int) {
        execute {
            wdaClient.tapCoordinates(x.toDouble(), y.toDouble())
            Unit
        }
    }

    override fun longPress(x: Int, y: Int, durationMs: Long) {
        execute {
            // The duration is passed in seconds, so 1500 ms becomes 1.5.
            wdaClient.longPress(x.toDouble(), y.toDouble(), durationMs.toDouble() / 1000)
            Unit
        }
    }

    override fun scroll(
        xStart: Double,
        yStart: Double,
        xEnd: Double,
        yEnd: Double,
        duration: Double,
    ) {
        execute {
            wdaClient.swipe(xStart, yStart, xEnd, yEnd, duration)
            Unit
        }
    }

    override fun input(text: String) {
        execute {
            wdaClient.inputText(text)
            Unit
        }
    }

    override fun pressKey(name: String) {
        execute {
            wdaClient.pressKey(name)
            Unit
        }
    }

    override fun pressButton(name: String) {
        execute {
            wdaClient.pressKey(name)
            Unit
        }
    }

    override fun eraseText(charactersToErase: Int) {
        execute {
            // Sends one Delete key press per character; zero or a negative count sends nothing.
            repeat(charactersToErase) {
                wdaClient.pressKey("Delete")
            }
            Unit
        }
    }

    override fun addMedia(path: String) {
        throw IllegalStateException("Not supported")
    }

    override fun isScreenStatic(): Boolean {
        return false
    }

    /**
     * The device counts as shut down as soon as the client reports its channel is no longer alive.
     */
    override fun isShutdown(): Boolean {
        // Check if the WDA channel is still alive
        return !wdaClient.isChannelAlive()
    }

    override fun setPermissions(id: String, permissions: Map<String, String>) {
        throw IllegalStateException("Not supported")
    }

    override fun install(stream: InputStream) {
        throw IllegalStateException("Not supported")
    }

    override fun uninstall(id: String) {
        execute {
            wdaClient.uninstallApp(id)
        }
    }

    override fun clearAppState(id: String) {
        throw IllegalStateException("Not supported")
    }

    override fun clearKeychain(): Result<Unit, Throwable> {
        throw IllegalStateException("Not supported")
    }

    override fun launch(id: String, launchArguments: Map<String, Any>) {
        execute {
            // Each entry becomes a "key=value" string in the map's iteration order, so a value of
            // 1 under key "a" becomes "a=1".
            val args = launchArguments.map { "${it.key}=${it.value}" }
            wdaClient.launchApp(id, args)
        }
    }

    override fun stop(id: String) {
        execute {
            wdaClient.terminateApp(id)
        }
    }

    override fun isKeyboardVisible(): Boolean {
        return false
    }

    override fun openLink(link: String): Result<Unit, Throwable> {
        return Err(Exception("Not supported"))
    }

    override fun takeScreenshot(out: Sink, compressed: Boolean) {
        execute {
            // The screenshot bytes are written as received, and the compressed flag is not
            // consulted.
            val screenshotData = wdaClient.takeScreenshot().value
            out.buffer().use { it.write(screenshotData) }
            Unit
        }
    }

    override fun startScreenRecording(out: Sink): Result<Nothing, Throwable> {
        return Err(Exception("Not supported"))
    }

    override fun setLocation(latitude: Double, longitude: Double): Result<Unit, Throwable> {
        return Err(Exception("Not supported"))
    }

    override fun setOrientation(orientation: String) {
        execute {
            wdaClient.setOrientation(orientation)
            Unit
        }
    }

    /**
     * The finally block closes the client even when deleting the session throws; that exception
     * still propagates afterwards.
     */
    override fun close() {
        try {
            execute {
                wdaClient.deleteSession()
                Unit
            }
        } finally {
            wdaClient.close()
        }
    }

    /**
     * Builds a WDAElement from one node of the raw WDA map and recurses into its children. A
     * missing type becomes "Unknown", missing flags become false, and missing text fields stay
     * null.
     */
    private fun parseWDAElementFromMap(element: Map<String, Any?>): WDAClient.WDAElement {
        val type = element["type"] as? String ?: "Unknown"
        val name = element["name"] as? String
        val label = element["label"] as? String
        val value = element["value"] as? String
        val enabled = element["enabled"] as? Boolean ?: false
        val visible = element["visible"] as? Boolean ?: false
        val selected = element["selected"] as? Boolean ?: false
        val rectMap = element["rect"] as? Map<*, *>
        // Coordinates are truncated to Int, so 12.7 becomes 12, and any missing or non-numeric
        // entry becomes 0.
        val rect = mapOf(
            "x" to ((rectMap?.get("x") as? Number)?.toInt() ?: 0),
            "y" to ((rectMap?.get("y") as? Number)?.toInt() ?: 0),
            "width" to ((rectMap?.get("width") as? Number)?.toInt() ?: 0),
            "height" to ((rectMap?.get("height") as? Number)?.toInt() ?: 0)
        )
        // Each child must be a map; anything else throws, which viewHierarchy treats as a parse
        // failure.
        val children = (element["children"] as? List<*>)?.map { child ->
            @Suppress("UNCHECKED_CAST")
            parseWDAElementFromMap(child as Map<String, Any?>)
        } ?: emptyList()
        
        return WDAClient.WDAElement(type, name, label, value, enabled, visible, selected, rect, children)
    }

    private fun activeAppId(): String {
        return execute {
            "com.apple.Preferences"
        }
    }

    /**
     * Checks run in order, so a message containing both "app crash" and "timeout" becomes
     * AppCrash. Matching ignores case, and an exception without a message is rethrown unchanged.
     */
    private fun <T> execute(call: () -> T): T {
        try {
            return call()
        } catch (e: Exception) {
            when {
                e.message?.contains("app crash", ignoreCase = true) == true ->
                    throw IOSDeviceErrors.AppCrash("App crashed or stopped while executing flow")
                e.message?.contains("timeout", ignoreCase = true) == true ->
                    throw IOSDeviceErrors.OperationTimeout("Operation timed out")
                else -> throw e
            }
        }
    }

    /**
     * Converts bottom-up, building children first, so the returned AXElement owns a fully
     * converted subtree.
     */
    private fun convertElement(element: WDAClient.WDAElement): AXElement {
        val children = element.children.map { convertElement(it) }.toMutableList()

        val label = element.label
        val name = element.name
        // Title prefers label, then name, then value, and treats empty strings like null; if all
        // three are empty the title is "".
        val title: String? = label.takeUnless { it.isNullOrEmpty() }
            ?: name.takeUnless { it.isNullOrEmpty() }
            ?: element.value.takeUnless { it.isNullOrEmpty() }
            ?: ""

        // Several element types share a role: text and search fields both map to 2, and collection
        // and scroll views both map to 6. An unrecognised type, including "Unknown", maps to 0.
        val role = when (element.type) {
            "XCUIElementTypeAlert" -> 16
            "XCUIElementTypeButton" -> 1
            "XCUIElementTypeCell" -> 8
            "XCUIElementTypeCollectionView" -> 6
            "XCUIElementTypeDialog" -> 17
            "XCUIElementTypeImage" -> 5
            "XCUIElementTypeKeyboard" -> 19
            "XCUIElementTypeLink" -> 13
            "XCUIElementTypeNavigationBar" -> 10
            "XCUIElementTypePickerWheel" -> 14
            "XCUIElementTypeScrollView" -> 6
            "XCUIElementTypeSearchField" -> 2
            "XCUIElementTypeSecureTextField" -> 3
            "XCUIElementTypeSlider" -> 15
            "XCUIElementTypeStaticText" -> 4
            "XCUIElementTypeStatusBar" -> 18
            "XCUIElementTypeSwitch" -> 9
            "XCUIElementTypeTable" -> 7
            "XCUIElementTypeTextField" -> 2
            "XCUIElementTypeTextView" -> 12
            "XCUIElementTypeWebView" -> 11
            "XCUIElementTypeOther" -> 20
            else -> 0
        }

        // Uses the reverse priority of title, with name before label, so the two can differ when
        // both are set.
        val accessibilityText: String? = name.takeUnless { it.isNullOrEmpty() }
            ?: label.takeUnless { it.isNullOrEmpty() }
            ?: element.value.takeUnless { it.isNullOrEmpty() }
            ?: ""
        val selected: Boolean = element.selected
        val value: String? = element.value
        val frame: AXFrame =
            AXFrame(
                element.rect["x"]?.toFloat() ?: 0f,
                element.rect["y"]?.toFloat() ?: 0f,
                element.rect["width"]?.toFloat() ?: 0f,
                element.rect["height"]?.toFloat() ?: 0f
            )
        val enabled: Boolean = element.enabled
        // For text and search fields the label is used even when it is null or empty. Other types
        // fall back from name to label and finally to value, which may itself be null.
        val inputText: String? =
            if (element.type == "XCUIElementTypeTextField" || element.type == "XCUIElementTypeSearchField") {
                element.label
            } else {
                name.takeUnless { it.isNullOrEmpty() }
                    ?: label.takeUnless { it.isNullOrEmpty() }
                    ?: element.value
            }
        // Index, pointer, child count and placeholder are fixed at 0, and focusable is always
        // false. The selected flag is reported as focus.
        return AXElement(
            title = title,
            role = role,
            description = accessibilityText,
            index = 0,
            ptr = 0,
            childCount = 0,
            focused = selected,
            placeholder = 0,
            focusable = false,
            text = value,
            attributedText = value,
            frame = frame,
            enabled = enabled,
            inputText = inputText,
            children = children
        )
    }

    companion object {
        private val allPermissions = listOf("notifications")
    }
}
