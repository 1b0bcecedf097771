/*
 * Runs each job end to end through XCTestIOSDevice and WDAClient against StandInWDAServer, whose
 * fixed screen, app table and focus the assertions read back. JUnit builds a new test instance for
 * each test, so each test gets a fresh server. BeforeEach starts that server and opens the device,
 * which creates a session for com.apple.Preferences; AfterEach stops the server. Most checks act
 * through the device, then confirm the effect through the client or a fresh view hierarchy.
 */
package ios.wda

import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import wda.StandInWDAServer
import javax.imageio.ImageIO

/** One test a job, through XCTestIOSDevice and WDAClient against the WDA stand-in. */
class JobsTest {
    /**
     * Port 0 binds a free port, which baseUrl then reports.
     */
    private val server = StandInWDAServer()
    private lateinit var client: WDAClient
    private lateinit var device: XCTestIOSDevice

    @BeforeEach
    fun open() {
        server.start()
        client = WDAClient(server.baseUrl, "test-device")
        device = XCTestIOSDevice("test-device", client)
        device.open()
    }

    @AfterEach
    fun stop() = server.stop()

    /**
     * Reads a fresh hierarchy on each call so that it sees values changed by earlier steps. It
     * returns the first match in parent-before-child order.
     */
    private fun element(title: String) = flatten(device.viewHierarchy(false).root).first { it.title == title }

    private fun flatten(element: hierarchy.AXElement): List<hierarchy.AXElement> =
        listOf(element) + element.children.flatMap { flatten(it) }

    /**
     * The float centre is cut to Int. Search at (16, 100, 358, 36) gives (195, 118).
     */
    private fun tapCentre(title: String) {
        val frame = element(title).frame
        device.tap((frame.x + frame.width / 2).toInt(), (frame.y + frame.height / 2).toInt())
    }

    @Test
    fun `open creates a session and a new one replaces it`() {
        val first = client.getCurrentSession()!!
        assertTrue(client.isSessionValid())
        assertEquals("com.apple.Preferences", client.getCurrentBundleId())

        // A second session replaces the first in the client, and its bundle id replaces the first
        // bundle id.
        val second = client.createSession("com.example.app").value
        assertNotEquals(first, second)
        assertEquals(second, client.getCurrentSession())
        assertEquals("com.example.app", client.getCurrentBundleId())

        assertTrue(client.deleteSession().isOk)
        assertFalse(client.isSessionValid())
    }

    @Test
    fun `viewHierarchy reads the element tree`() {
        val tree = device.viewHierarchy(false)
        assertEquals("com.apple.Preferences", tree.root.title)
        // The four levels are application, table, cell and switch.
        assertEquals(4, tree.depth)
        val search = flatten(tree.root).first { it.title == "Search" }
        assertEquals(2, search.role)
        assertEquals(hierarchy.AXFrame(16f, 100f, 358f, 36f), search.frame)
        // The table has no name, so its title comes through as an empty string.
        assertEquals(listOf("Settings", "Search", ""), tree.root.children.map { it.title })

        assertEquals("XCUIElementTypeApplication", client.getViewHierarchy().value.type)
        assertTrue(client.getRawSource().value.containsKey("value"))
    }

    @Test
    fun `gestures reach the device at their coordinates`() {
        // The point (345, 171) lies inside the switch at (320, 156, 51, 31), which the server
        // flips from 1 to 0. last picks the switch, because the cell with the same title comes
        // first.
        device.tap(345, 171)
        assertEquals("0", flatten(device.viewHierarchy(false).root).last { it.title == "Wi-Fi" }.text)

        // The server only logs these gestures, so the test checks only that they succeed.
        assertTrue(client.longPress(195.0, 118.0, 1.5).isOk)
        assertTrue(client.swipe(195.0, 700.0, 195.0, 200.0, 0.5).isOk)
        device.longPress(195, 118, 1500)
        device.scroll(195.0, 700.0, 195.0, 200.0, 0.5)
    }

    @Test
    fun `typed text and deletions show in the focused field`() {
        // Tapping the search field focuses it, and the focus is what makes the keyboard report
        // visible.
        tapCentre("Search")
        assertTrue(client.isKeyboardVisible().value)
        device.input("General")
        // Seven characters are typed and three erased, which leaves Gene.
        device.eraseText(3)
        assertEquals("Gene", element("Search").text)

        // Return hides the keyboard. The field keeps its text, so typing s after tapping the field
        // again gives Genes.
        device.pressKey("Return")
        assertFalse(client.isKeyboardVisible().value)
        tapCentre("Search")
        assertTrue(client.inputText("s").isOk)
        assertTrue(client.dismissKeyboard().isOk)
        assertFalse(client.isKeyboardVisible().value)
        assertEquals("Genes", element("Search").text)
    }

    @Test
    fun `apps change state as asked`() {
        device.launch("com.example.app", mapOf("mode" to "demo"))
        assertEquals(AppState.RUNNING_IN_FOREGROUND, client.queryAppState("com.example.app").value)
        assertEquals(AppState.RUNNING_IN_BACKGROUND, client.queryAppState("com.apple.Preferences").value)
        // getAppState gives the raw number the server keeps, 3 for the app in front, while
        // queryAppState maps that number to AppState.
        assertEquals(3, client.getAppState("com.example.app").value)
        assertEquals("com.example.app", client.getCurrentBundleId())

        assertTrue(client.activateApp("com.apple.Preferences").isOk)
        assertEquals(2, client.getAppState("com.example.app").value)
        device.stop("com.example.app")
        assertEquals(AppState.NOT_RUNNING, client.queryAppState("com.example.app").value)
        // The server has no entry for this bundle id, so it counts as not installed, and launching
        // it fails.
        assertEquals(AppState.NOT_INSTALLED, client.queryAppState("com.example.missing").value)
        assertTrue(client.launchApp("com.example.missing").isErr)

        device.uninstall("com.example.app")
        assertTrue(client.installApp("https://example.com/app.ipa").isErr)
        assertTrue(client.isAppInstalled("com.example.app").isErr)
        assertTrue(client.uninstallApp("com.example.app").isErr)
        assertTrue(client.setSysLocale("de", "de_DE").isErr)
    }

    @Test
    fun `elements are found, measured and tapped`() {
        // These are the server's element ids: 3 is the search field and 2 is the back button.
        assertEquals("3", client.findElement("Search").value)
        assertEquals("2", client.findElement("< back", "id").value)
        // Both the Wi-Fi cell and its switch match, in tree order.
        assertEquals(listOf("5", "6"), client.findElements("Wi-Fi").value)
        assertTrue(client.findElement("Nowhere").isErr)
        assertEquals(mapOf("x" to 320, "y" to 156, "width" to 51, "height" to 31), client.getElementRect("6").value)
        assertTrue(client.isElementDisplayed("6").value)

        // Tapping the switch element flips its value, just as the tap at (345, 171) does.
        assertTrue(client.tapElement("6").isOk)
        assertEquals("0", flatten(device.viewHierarchy(false).root).last { it.title == "Wi-Fi" }.text)
        assertTrue(client.doubleTapElement("3").isOk)
        assertTrue(client.isKeyboardVisible().value)
    }

    @Test
    fun `orientation and location change`() {
        // The server accepts only PORTRAIT or LANDSCAPE, so the lower-case name reaches it
        // upper-cased. An unknown name is an error.
        device.setOrientation("landscape")
        assertEquals("LANDSCAPE", client.getOrientation().value)
        assertTrue(client.setOrientation("sideways").isErr)

        assertTrue(client.setLocation(52.52, 13.40).isOk)
        assertEquals(52.52 to 13.40, server.location)
        assertTrue(client.clearKeychain().isOk)
    }

    @Test
    fun `screenshots and recordings come back as bytes`() {
        val sink = Buffer()
        device.takeScreenshot(sink, compressed = false)
        val image = ImageIO.read(sink.inputStream())
        assertEquals(390 to 844, image.width to image.height)

        // The server appends every command it handles during a recording, so the tap shows up in
        // the recording. Stopping a second time fails because the first stop removed the
        // recording.
        val recordingId = client.startScreenRecording().value
        tapCentre("Search")
        val recording = client.stopScreenRecording(recordingId).value.decodeToString()
        assertTrue(recording.contains("tap (195.0, 118.0) -> XCUIElementTypeSearchField \"Search\""), recording)
        assertTrue(client.stopScreenRecording(recordingId).isErr)
    }

    @Test
    fun `hardware buttons are pressed`() {
        assertTrue(client.powerOn().isOk)
        assertTrue(client.powerOff().isOk)
        assertTrue(client.pressButton("volumeUp").isOk)
        assertTrue(client.pressButton("selfDestruct").isErr)

        assertTrue(client.wakeUp().isOk)
        // After wakeUp the home screen app is in front. Pressing HOME from Preferences brings it
        // to the front again.
        assertEquals(AppState.RUNNING_IN_FOREGROUND, client.queryAppState("com.apple.springboard").value)
        client.activateApp("com.apple.Preferences")
        device.pressButton("HOME")
        assertEquals(AppState.RUNNING_IN_FOREGROUND, client.queryAppState("com.apple.springboard").value)
    }

    @Test
    fun `health checks and a reset give a fresh session`() {
        // isShutdown is false while the server answers and true once the server has stopped.
        assertFalse(device.isShutdown())
        assertTrue(client.getDeviceInfo().value.ready)
        val before = client.getCurrentSession()

        assertTrue(client.resetWDAState().isOk)
        assertNotEquals(before, client.getCurrentSession())
        assertTrue(client.isSessionValid())

        server.stop()
        assertTrue(device.isShutdown())
    }

    @Test
    fun `close deletes the session`() {
        val session = client.getCurrentSession()
        device.close()
        assertNull(client.getCurrentSession())
        // Asks the server directly with the old session id, so the 404 shows that close deleted
        // the session on the server, not only in the client.
        val request = Request.Builder().url("${server.baseUrl}/session/$session/source").build()
        OkHttpClient().newCall(request).execute().use { response ->
            assertEquals(404, response.code)
            assertTrue(response.body!!.string().contains("invalid session id"))
        }
    }

    @Test
    fun `WDA errors become messages`() {
        val selector = client.findElements("//XCUIElementTypeButton", "xpath")
        // An error body under value that has no stacktrace becomes the error and the message, with
        // no stacktrace line.
        assertEquals("invalid selector: Unsupported locator strategy: xpath", selector.error.message)
        val typing = client.inputText("x")
        assertEquals("invalid element state: No focused element to type into", typing.error.message)
    }

    @Test
    fun `calls the device does not support give their fixed answers`() {
        // The unsupported calls fail in three ways: these five throw IllegalStateException, the
        // next three return Err, and the last three return plain values.
        assertThrows(IllegalStateException::class.java) { device.addMedia("photo.png") }
        assertThrows(IllegalStateException::class.java) { device.setPermissions("com.example.app", mapOf("camera" to "allow")) }
        assertThrows(IllegalStateException::class.java) { device.install("".byteInputStream()) }
        assertThrows(IllegalStateException::class.java) { device.clearAppState("com.example.app") }
        assertThrows(IllegalStateException::class.java) { device.clearKeychain() }
        assertTrue(device.openLink("https://example.com").isErr)
        assertTrue(device.startScreenRecording(Buffer()).isErr)
        assertTrue(device.setLocation(1.0, 2.0).isErr)
        assertFalse(device.isScreenStatic())
        assertFalse(device.isKeyboardVisible())
        assertEquals(xcuitest.api.DeviceInfo(390, 844, 390, 844, "Remote Device"), device.deviceInfo())
    }
}
