/*
 * Drives WDAClient and XCTestIOSDevice against MockWebServer replies that each test scripts. The
 * tests check how error bodies become messages, how a refused session stops open, the order in
 * which the view hierarchy falls back across source endpoints, which device errors become
 * IOSDeviceErrors, and which unusable success replies become Err. Most tests call serve, which
 * installs a path-prefix dispatcher and opens session s1 first. The other tests queue a reply or
 * install their own dispatcher. Request counts and recorded paths are read back from the server to
 * show what was sent.
 */
package ios.wda

import ios.IOSDeviceErrors
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Replies the stand-in never gives, served by MockWebServer. */
class ErrorPathsTest {
    private val server = MockWebServer()
    /**
     * Asking for the URL starts the server. The trailing slash is trimmed so that client paths
     * such as /session join without a double slash.
     */
    private val client = WDAClient(server.url("").toString().trimEnd('/'), "test-device")
    private val session = """{"value": {"sessionId": "s1", "capabilities": {}}}"""

    @AfterEach
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = MockResponse().setResponseCode(code).setBody(body)

    /** Opens session s1, then answers each request with the first reply whose path it starts with. */
    private fun serve(vararg replies: Pair<String, () -> MockResponse>) {
        // Pairs are tried in the order given, so a narrower prefix must come before a wider one,
        // as /session/s1/ does before /session below. A path that nothing matches gets a 404 with
        // an empty JSON object.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                replies.firstOrNull { request.path!!.startsWith(it.first) }?.second?.invoke() ?: reply(404, "{}")
        }
        // The session reply must be among the pairs, or creating s1 fails here before the test's
        // own calls run.
        assertEquals("s1", client.createSession("com.apple.Preferences").value)
    }

    @Test
    fun `parseWDAError reads each error body shape`() {
        // Each /status call takes the next body, so the six calls below see these shapes in this
        // order.
        val bodies = ArrayDeque(listOf(
            """{"value": {"error": "no such element", "message": "gone", "stacktrace": "at X"}}""",
            """{"value": "plain failure"}""",
            """{"error": "invalid argument", "message": "bad"}""",
            """{"status": 13, "message": "boom"}""",
            """{"other": 1}""",
            "<html>502</html>",
        ))
        serve("/session" to { reply(200, session) }, "/status" to { reply(500, bodies.removeFirst()) })
        val messages = List(6) { client.getDeviceInfo().error.message }
        // For each body shape: an error and message under value are joined with the stacktrace; a
        // plain string value is kept as it is; a top-level error without a stacktrace gets a
        // placeholder; a status code comes with its message; unknown JSON comes back as raw text;
        // a non-JSON body gets a prefix.
        assertEquals(listOf(
            "no such element: gone\nStacktrace: at X",
            "plain failure",
            "invalid argument: bad\nStacktrace: No stacktrace provided",
            "Status 13: boom",
            """{"other": 1}""",
            "Failed to parse WDA error response. Raw response: <html>502</html>",
        ), messages)
    }

    @Test
    fun `a refused session makes open throw`() {
        // No dispatcher is set, so this queued reply answers the first request, which is the
        // session POST.
        server.enqueue(reply(500, """{"value": {"error": "session not created", "message": "no device"}}"""))
        val error = assertThrows(Exception::class.java) { XCTestIOSDevice("test-device", client).open() }
        assertTrue(error.message!!.contains("session not created: no device"), error.message)
        // A failed creation leaves no session in the client.
        assertNull(client.getCurrentSession())
    }

    @Test
    fun `the view hierarchy falls back to the session source, retrying and resetting on accessibility errors`() {
        var sessions = 0
        val tree = """{"value": {"type": "XCUIElementTypeApplication", "name": "Settings", "children": [{"type": "XCUIElementTypeButton", "label": "OK"}]}}"""
        val snapshot = """{"value": {"error": "unknown error", "message": "Failed to take snapshot"}}"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // Each new session gets the next number, s1 then s2, so only the session made
                // after the reset can read the tree.
                request.path == "/session" -> reply(200, """{"value": {"sessionId": "s${++sessions}", "capabilities": {}}}""")
                request.path!!.startsWith("/session/s2/source") -> reply(200, tree)
                request.method == "DELETE" -> reply(200, """{"value": null}""")
                else -> reply(500, snapshot)
            }
        }
        val device = XCTestIOSDevice("test-device", client)
        device.open()
        val hierarchy = device.viewHierarchy(false)

        assertEquals(listOf("Settings", "OK"), listOf(hierarchy.root.title, hierarchy.root.children.single().title))
        val paths = List(server.requestCount) { server.takeRequest().let { "${it.method} ${it.path}" } }
        // The list fixes the fallback order: the session-free source, then three source forms on
        // s1, then deleting s1, opening s2 and reading its source twice, the first time scoped to
        // the tree.
        assertEquals(listOf(
            "POST /session",
            "GET /source?format=json",
            "GET /session/s1/source?format=json",
            "GET /session/s1/source",
            "GET /session/s1/wda/accessibleSource",
            "DELETE /session/s1",
            "POST /session",
            "GET /session/s2/source?format=json&scope=tree",
            "GET /session/s2/source?format=json",
        ), paths)
    }

    @Test
    fun `device errors about an app crash or a timeout become IOSDeviceErrors`() {
        // The lambda reads message at each request, so changing it before the second call changes
        // the reply.
        var message = "app crash detected"
        serve(
            "/session/s1/" to { reply(500, """{"value": {"error": "unknown error", "message": "$message"}}""") },
            "/session" to { reply(200, session) },
            "/source" to { reply(200, "not json") },
        )
        val device = XCTestIOSDevice("test-device", client)
        assertThrows(IOSDeviceErrors.AppCrash::class.java) { device.viewHierarchy(false) }
        message = "request Timeout"
        assertThrows(IOSDeviceErrors.OperationTimeout::class.java) { device.viewHierarchy(false) }
    }

    @Test
    fun `replies the calls cannot use become Err`() {
        // The three app replies are used in the order of the calls below: false for terminate, a
        // state number with no AppState for query, and a string for launch.
        val apps = ArrayDeque(listOf("""{"value": false}""", """{"value": 7}""", """{"value": "launched?"}"""))
        serve(
            "/session/s1/wda/apps" to { reply(200, apps.removeFirst()) },
            "/session/s1/orientation" to { reply(200, "") },
            "/session/s1/screenshot" to { reply(200, """{"value": "not*base64"}""") },
            "/session" to { reply(200, session) },
        )
        assertEquals("App termination failed - WDA returned false", client.terminateApp("com.example.app").error.message)
        assertNull(client.queryAppState("com.example.app").value)
        assertEquals("Originating launchApp failed to launch app com.example.app", client.launchApp("com.example.app").error.message)
        // An empty orientation body comes back as a ClassCastException error.
        assertTrue(client.getOrientation().error is ClassCastException)
        assertEquals("Failed to decode Base64 screenshot", client.takeScreenshot().error.message)
    }

    @Test
    fun `a call that needs a session sends nothing without one`() {
        val result = client.tapCoordinates(1.0, 2.0)
        assertEquals("No active WDA session for endpoint: /wda/tap/0", result.error.message)
        assertTrue(client.findElement("Search").isErr)
        // Nothing reached the server, although it was already started when the client was built.
        assertEquals(0, server.requestCount)
    }
}
