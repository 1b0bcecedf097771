// Stand-in for the host automation framework's view-hierarchy types, which no registry serves:
// shaped by how ios.wda.XCTestIOSDevice builds them.
package hierarchy

data class AXElement(
    val title: String?,
    val role: Int,
    val description: String?,
    val index: Int,
    val ptr: Int,
    val childCount: Int,
    val focused: Boolean,
    val placeholder: Int,
    val focusable: Boolean,
    val text: String?,
    val attributedText: String?,
    val frame: AXFrame,
    val enabled: Boolean,
    val inputText: String?,
    val children: List<AXElement>,
)

data class AXFrame(val x: Float, val y: Float, val width: Float, val height: Float)

data class ViewHierarchy(val root: AXElement, val depth: Int)
