// Stand-in for the host automation framework's device errors, which no registry serves: the two
// that ios.wda.XCTestIOSDevice throws.
package ios

sealed class IOSDeviceErrors(message: String) : Exception(message) {
    class AppCrash(message: String) : IOSDeviceErrors(message)
    class OperationTimeout(message: String) : IOSDeviceErrors(message)
}
