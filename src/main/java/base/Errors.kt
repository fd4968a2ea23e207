/*
 * Both methods throw IllegalStateException; the second appends the value's string form, so "bad: "
 * and 3 give "bad: 3".
 */
package base

object Errors {
    fun illegalState(msg: String): Nothing = throw IllegalStateException(msg)

    fun illegalStateWith(msg: String, value: Any?): Nothing = throw IllegalStateException(msg + value)
}
