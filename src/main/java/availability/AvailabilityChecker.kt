/*
 * A class without state, exposed to Java as a static INSTANCE field through @JvmField.
 */
package availability

class AvailabilityChecker {
    companion object {
        @JvmField
        val INSTANCE = AvailabilityChecker()
    }
}
