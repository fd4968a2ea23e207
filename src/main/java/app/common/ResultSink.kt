/*
 * A single-method interface, so a plain lambda can serve as the sink, as the tests do.
 */
package app.common

// Receives the lines a query produced, or the three lines of its error.
fun interface ResultSink {
    fun accept(lines: List<Any?>)
}
