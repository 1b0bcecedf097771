// Stand-in for the WebDriverAgent server that runs on an iOS device, which no machine here has.
// A small HTTP server that keeps a device's state (sessions, one screen's element tree, the
// focused field, apps, orientation, location, recordings), answers each request from that state
// and prints one line for each command it handles. Written from ios.wda.WDAClient's calls.
package wda

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

class StandInWDAServer(port: Int = 0) {
    private class WDAError(val status: Int, val code: String, message: String) : Exception(message)

    private class Element(
        val id: String, val type: String, val name: String?, var value: String?,
        val x: Int, val y: Int, val width: Int, val height: Int,
        val children: List<Element> = emptyList(),
    ) {
        fun contains(px: Double, py: Double) = px >= x && px < x + width && py >= y && py < y + height
    }

    private val mapper = jacksonObjectMapper()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    private val sessions = mutableSetOf<String>()
    private val apps = mutableMapOf("com.apple.Preferences" to 3, "com.apple.springboard" to 1, "com.example.app" to 1)
    private var foreground = "com.apple.Preferences"
    private var focused: Element? = null
    private var orientation = "PORTRAIT"
    var location: Pair<Double, Double>? = null
        private set
    private val recordings = mutableMapOf<String, StringBuilder>()

    /**
     * One fixed screen serves every app, whichever app is in front. WDA instead reads the real
     * elements of the foreground app.
     */
    private val screen = listOf(
        Element("1", "XCUIElementTypeNavigationBar", "Settings", null, 0, 47, 390, 44, listOf(
            Element("2", "XCUIElementTypeButton", "Back", null, 8, 47, 60, 44),
        )),
        Element("3", "XCUIElementTypeSearchField", "Search", "", 16, 100, 358, 36),
        Element("4", "XCUIElementTypeTable", null, null, 0, 150, 390, 694, listOf(
            Element("5", "XCUIElementTypeCell", "Wi-Fi", null, 0, 150, 390, 44, listOf(
                Element("6", "XCUIElementTypeSwitch", "Wi-Fi", "1", 320, 156, 51, 31),
            )),
            Element("7", "XCUIElementTypeCell", "General", null, 0, 194, 390, 44, listOf(
                Element("8", "XCUIElementTypeButton", "General", null, 0, 194, 390, 44),
            )),
        )),
    )

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun log(line: String) {
        println("[wda] $line")
        recordings.values.forEach { it.append(line).append('\n') }
    }

    private fun application() = Element("0", "XCUIElementTypeApplication", foreground, null, 0, 0, 390, 844, screen)

    private fun all(element: Element = application()): List<Element> = listOf(element) + element.children.flatMap { all(it) }

    private fun tree(element: Element): Map<String, Any> {
        val node = linkedMapOf<String, Any>("type" to element.type)
        element.name?.let { node["name"] = it; node["label"] = it }
        element.value?.let { node["value"] = it }
        node["enabled"] = true
        // Every element reports itself as enabled and visible here, whereas WDA reports each
        // element's real state.
        node["visible"] = true
        node["selected"] = element === focused
        node["rect"] = rect(element)
        node["children"] = element.children.map { tree(it) }
        return node
    }

    private fun rect(element: Element) = mapOf("x" to element.x, "y" to element.y, "width" to element.width, "height" to element.height)

    private fun describe(element: Element) = element.type + (element.name?.let { " \"$it\"" } ?: "")

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val data: Map<String, Any?> = if (text.isBlank()) emptyMap() else mapper.readValue(text, Map::class.java)
                .entries.associate { it.key.toString() to it.value }
            val session = Regex("^/session/([^/]+)(/.*)?$").find(path)
            if (session == null || (method == "DELETE" && session.groupValues[2].isEmpty())) {
                200 to mapOf("value" to command(method, path, data), "sessionId" to session?.groupValues?.get(1))
            } else {
                val id = session.groupValues[1]
                if (id !in sessions) throw WDAError(404, "invalid session id", "Session does not exist: $id")
                200 to mapOf("value" to sessionCommand(method, session.groupValues[2], data), "sessionId" to id)
            }
        } catch (e: WDAError) {
            log("$method $path -> ${e.code}: ${e.message}")
            e.status to mapOf("value" to mapOf("error" to e.code, "message" to e.message))
        } catch (e: Exception) {
            log("$method $path -> unknown error: $e")
            500 to mapOf("value" to mapOf("error" to "unknown error", "message" to e.toString()))
        }
        val bytes = mapper.writeValueAsBytes(body)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun command(method: String, path: String, data: Map<String, Any?>): Any? {
        val route = "$method $path"
        return when {
            route == "POST /session" -> {
                val capabilities = (data["capabilities"] as? Map<*, *>)?.get("alwaysMatch") as? Map<*, *>
                val bundleId = capabilities?.get("bundleId") as? String
                    ?: throw WDAError(400, "invalid argument", "capabilities.alwaysMatch.bundleId is required")
                bringToForeground(bundleId)
                val id = UUID.randomUUID().toString()
                sessions += id
                log("new session $id for $bundleId")
                mapOf("sessionId" to id, "capabilities" to capabilities)
            }
            method == "DELETE" && path.startsWith("/session/") -> {
                val id = path.removePrefix("/session/")
                if (!sessions.remove(id)) throw WDAError(404, "invalid session id", "Session does not exist: $id")
                log("session $id deleted")
                null
            }
            route == "GET /status" -> {
                log("status: ready")
                // The status is fixed here, whereas WDA reports the device's own OS version and
                // build details.
                mapOf(
                    "state" to "success", "ready" to true,
                    "os" to mapOf("name" to "iOS", "version" to "17.0", "sdkVersion" to "17.0"),
                    "build" to mapOf("productBundleIdentifier" to "wda.standin"),
                )
            }
            route == "GET /source" -> source()
            method == "GET" && path.startsWith("/wda/apps/state/") -> appState(path.removePrefix("/wda/apps/state/"))
            route == "POST /wda/simulator/location" -> {
                location = number(data, "latitude") to number(data, "longitude")
                log("location set to $location")
                null
            }
            route == "DELETE /wda/keychain" -> {
                log("keychain cleared")
                null
            }
            else -> unknownCommand(method, path)
        }
    }

    private fun sessionCommand(method: String, path: String, data: Map<String, Any?>): Any? {
        val element = Regex("^/element/([^/]+)/(rect|displayed)$").find(path)
        val doubleTap = Regex("^/wda/element/([^/]+)/doubleTap$").find(path)
        return when {
            method == "GET" && (path == "/source" || path == "/wda/accessibleSource") -> source()
            method == "POST" && path == "/wda/tap/0" -> {
                tap(number(data, "x"), number(data, "y"))
                null
            }
            // Touch-and-hold and drag are only logged here and change no state, whereas WDA
            // performs the gesture on the device.
            method == "POST" && path == "/wda/touchAndHold" -> {
                log("touch and hold (${number(data, "x")}, ${number(data, "y")}) for ${number(data, "duration")} s")
                null
            }
            method == "POST" && path == "/wda/dragfromtoforduration" -> {
                log("drag (${number(data, "fromX")}, ${number(data, "fromY")}) to (${number(data, "toX")}, ${number(data, "toY")}) in ${number(data, "duration")} s")
                null
            }
            method == "POST" && path == "/wda/keys" -> {
                type((data["value"] as? List<*>)?.joinToString("") ?: throw WDAError(400, "invalid argument", "value must be a list"))
                null
            }
            method == "GET" && path == "/wda/keyboard" -> {
                log("keyboard visible: ${focused != null}")
                mapOf("visible" to (focused != null))
            }
            method == "POST" && path == "/wda/keyboard/dismiss" -> {
                focused = null
                log("keyboard dismissed")
                null
            }
            method == "POST" && (path == "/wda/apps/launch" || path == "/wda/apps/activate") -> {
                val bundleId = bundleId(data)
                bringToForeground(bundleId)
                // Launch arguments and environment are only logged here, whereas WDA passes them
                // to the app it launches.
                log("${path.substringAfterLast('/')} $bundleId arguments=${data["arguments"] ?: "[]"} environment=${data["environment"] ?: "{}"} -> foreground")
                null
            }
            method == "POST" && path == "/wda/apps/terminate" -> {
                val bundleId = bundleId(data)
                val running = (apps[bundleId] ?: 0) >= 2
                if (running) {
                    if (foreground == bundleId) bringToForeground("com.apple.springboard")
                    apps[bundleId] = 1
                }
                log("terminate $bundleId -> $running")
                running
            }
            method == "POST" && path == "/wda/apps/state" -> appState(bundleId(data))
            method == "GET" && path == "/orientation" -> {
                log("orientation: $orientation")
                orientation
            }
            method == "POST" && path == "/orientation" -> {
                val wanted = data["orientation"] as? String
                if (wanted != "PORTRAIT" && wanted != "LANDSCAPE") throw WDAError(400, "invalid argument", "Unsupported orientation: $wanted")
                orientation = wanted
                log("orientation set to $wanted")
                null
            }
            method == "GET" && path == "/screenshot" -> {
                val (width, height) = if (orientation == "LANDSCAPE") 844 to 390 else 390 to 844
                // The screenshot is a blank image with a fixed size for each orientation, whereas
                // WDA captures the actual screen.
                val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }
                log("screenshot ${width}x$height")
                Base64.getEncoder().encodeToString(png.toByteArray())
            }
            method == "POST" && path == "/wda/screen/record" -> {
                val id = UUID.randomUUID().toString()
                recordings[id] = StringBuilder()
                log("recording $id started")
                mapOf("recordingId" to id)
            }
            method == "DELETE" && path.startsWith("/wda/screen/record/") -> {
                val id = path.removePrefix("/wda/screen/record/")
                val recording = recordings.remove(id) ?: throw WDAError(404, "no such element", "No recording $id")
                log("recording $id stopped")
                // A recording here holds the text of the logged commands, not video.
                Base64.getEncoder().encodeToString(recording.toString().toByteArray())
            }
            method == "POST" && (path == "/element" || path == "/elements") -> {
                val found = find(data)
                log("find ${data["using"]} \"${data["value"]}\" -> ${found.map { it.id }}")
                val references = found.map { mapOf("ELEMENT" to it.id, "element-6066-11e4-a52e-4f735466cecf" to it.id) }
                if (path == "/elements") references
                else references.firstOrNull() ?: throw WDAError(404, "no such element", "No element matches ${data["value"]}")
            }
            element != null && method == "GET" -> {
                val found = element(element.groupValues[1])
                log("${element.groupValues[2]} of ${describe(found)}")
                // displayed is always true here, whereas WDA checks whether the element is
                // actually shown.
                if (element.groupValues[2] == "rect") rect(found) else true
            }
            doubleTap != null && method == "POST" -> {
                val found = element(doubleTap.groupValues[1])
                repeat(2) { tap(found.x + found.width / 2.0, found.y + found.height / 2.0) }
                null
            }
            method == "POST" && path == "/wda/homescreen" -> {
                bringToForeground("com.apple.springboard")
                log("home screen")
                null
            }
            method == "POST" && path == "/wda/pressButton" -> {
                when (val name = data["name"] as? String) {
                    "home" -> bringToForeground("com.apple.springboard")
                    "volumeUp", "volumeDown", "power" -> {}
                    else -> throw WDAError(400, "invalid argument", "Unsupported button: $name")
                }
                log("press button ${data["name"]}")
                null
            }
            else -> unknownCommand(method, path)
        }
    }

    private fun unknownCommand(method: String, path: String): Nothing =
        throw WDAError(404, "unknown command", "Unhandled endpoint: $method $path")

    private fun number(data: Map<String, Any?>, key: String): Double =
        (data[key] as? Number)?.toDouble() ?: throw WDAError(400, "invalid argument", "$key must be a number")

    private fun bundleId(data: Map<String, Any?>): String =
        data["bundleId"] as? String ?: throw WDAError(400, "invalid argument", "bundleId is required")

    private fun appState(bundleId: String): Int {
        val state = apps[bundleId] ?: 0
        log("state of $bundleId: $state")
        return state
    }

    private fun bringToForeground(bundleId: String) {
        if ((apps[bundleId] ?: 0) == 0) throw WDAError(500, "unknown error", "Application $bundleId is not installed")
        if (foreground != bundleId) apps[foreground] = 2
        apps[bundleId] = 3
        foreground = bundleId
    }

    private fun source(): Map<String, Any> {
        log("source of $foreground")
        return tree(application())
    }

    private fun element(id: String): Element =
        all().firstOrNull { it.id == id } ?: throw WDAError(404, "no such element", "No element with id $id")

    private fun find(data: Map<String, Any?>): List<Element> {
        val using = data["using"]
        // Only name, accessibility id and id are accepted here. WDA also supports strategies such
        // as xpath, class name, predicate string and class chain.
        if (using != "name" && using != "accessibility id" && using != "id") {
            throw WDAError(400, "invalid selector", "Unsupported locator strategy: $using")
        }
        return all().filter { it.name != null && it.name == data["value"] }
    }

    private fun tap(x: Double, y: Double) {
        var target = application()
        while (true) target = target.children.lastOrNull { it.contains(x, y) } ?: break
        when (target.type) {
            "XCUIElementTypeSearchField", "XCUIElementTypeTextField" -> focused = target
            "XCUIElementTypeSwitch" -> target.value = if (target.value == "1") "0" else "1"
        }
        log("tap ($x, $y) -> ${describe(target)}")
    }

    private fun type(text: String) {
        val field = focused ?: throw WDAError(400, "invalid element state", "No focused element to type into")
        for (char in text) {
            when (char) {
                '\b' -> field.value = field.value.orEmpty().dropLast(1)
                '\n' -> focused = null
                else -> field.value = field.value.orEmpty() + char
            }
        }
        log("keys ${mapper.writeValueAsString(text)} -> ${describe(field)} value \"${field.value}\"")
    }
}

fun main(args: Array<String>) {
    val server = StandInWDAServer(args.firstOrNull()?.toInt() ?: 8100)
    server.start()
    println("WDA stand-in listening on ${server.baseUrl}")
}
