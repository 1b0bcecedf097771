// Plays the host framework's part: creates WDAClient and XCTestIOSDevice and drives the device
// through its IOSDevice members. Usage: Example [WDA base URL] (default http://localhost:8100).
package example

import device.IOSDevice
import hierarchy.AXElement
import ios.wda.WDAClient
import ios.wda.XCTestIOSDevice
import okio.sink
import java.io.File
import javax.imageio.ImageIO

fun main(args: Array<String>) {
    // With no argument the client uses port 8100 on this machine, which is also the default port
    // of StandInWDAServer's own main.
    val baseUrl = args.firstOrNull() ?: "http://localhost:8100"
    val wdaClient = WDAClient(baseUrl, "example-device")
    val device: IOSDevice = XCTestIOSDevice("example-device", wdaClient)

    // open must come first because it creates the WDA session that the session-bound calls below
    // need; close at the end deletes that session, so the last line prints null.
    device.open()
    println("open: session ${wdaClient.getCurrentSession()}")

    val tree = device.viewHierarchy(false)
    printTree(tree.root)
    println("depth: ${tree.depth}")

    // first throws NoSuchElementException when no element in the parent-before-child walk is
    // titled Search.
    val search = flatten(tree.root).first { it.title == "Search" }
    // Taps the centre of the frame. A frame of (16, 100, 358, 36), which StandInWDAServer serves
    // for Search, gives (195, 118).
    val x = (search.frame.x + search.frame.width / 2).toInt()
    val y = (search.frame.y + search.frame.height / 2).toInt()
    device.tap(x, y)
    println("tap ($x, $y) on the search field")
    device.input("General")
    println("input \"General\": search field value \"${flatten(device.viewHierarchy(false).root).first { it.title == "Search" }.text}\"")
    // After General is typed into the focused field, erasing three characters leaves Gene.
    device.eraseText(3)
    println("eraseText(3), the tree again:")
    printTree(device.viewHierarchy(false).root)

    device.launch("com.example.app", mapOf("mode" to "demo"))
    println("launch com.example.app: state ${wdaClient.queryAppState("com.example.app").value}")
    device.stop("com.example.app")
    println("stop com.example.app: state ${wdaClient.queryAppState("com.example.app").value}")

    device.setOrientation("LANDSCAPE")
    println("setOrientation(LANDSCAPE): ${wdaClient.getOrientation().value}")

    // Creates the target folder first so that the sink can open the file.
    val file = File("target/screenshot.png").apply { parentFile.mkdirs() }
    device.takeScreenshot(file.sink(), compressed = false)
    val image = ImageIO.read(file)
    println("takeScreenshot: ${file.path}, ${file.length()} bytes, ${image.width}x${image.height} PNG")

    println("isShutdown: ${device.isShutdown()}")
    device.close()
    println("close: session ${wdaClient.getCurrentSession()}")
}

/**
 * Lists each parent before its children, depth first, so first and last follow that order.
 */
private fun flatten(element: AXElement): List<AXElement> = listOf(element) + element.children.flatMap { flatten(it) }

/**
 * Each level adds two spaces of indent.
 */
private fun printTree(element: AXElement, indent: String = "") {
    val frame = element.frame
    println("$indent${element.role} \"${element.title}\" value=${element.text} (${frame.x}, ${frame.y}, ${frame.width}, ${frame.height})")
    element.children.forEach { printTree(it, "$indent  ") }
}
