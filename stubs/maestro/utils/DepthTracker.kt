// Stand-in for the host automation framework's depth tracker, which no registry serves: it keeps
// the deepest view-hierarchy depth it was given.
package maestro.utils

object DepthTracker {
    var maxDepth: Int = 0
        private set

    fun trackDepth(depth: Int) {
        maxDepth = maxOf(maxDepth, depth)
    }
}
