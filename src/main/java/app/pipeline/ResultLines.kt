/*
 * Turns a value into strings; for example listOf(1, 2) gives ["1", "2"], 7 gives ["7"] and null
 * gives ["null"].
 */
package app.pipeline

// The lines a sink receives: one per row of a list, one for any other value.
object ResultLines {
    fun toLines(value: Any?): List<Any?> = if (value is List<*>) value.map { it.toString() } else listOf(value.toString())
}
