/*
 * Returns the value unchanged, or throws NullPointerException with the message when the value is
 * null.
 */
package util

object Checks {
    fun <T> notNull(message: String, value: T?): T = value ?: throw NullPointerException(message)
}
