/*
 * Throws an IllegalStateException without a message when the condition is false.
 */
package support

object StateChecks {
    fun check(condition: Boolean) {
        if (!condition) throw IllegalStateException()
    }
}
