/*
 * Uppercases without regard to locale; for example "ab-é" gives "AB-é".
 */
package support

object AsciiCase {
    // Only the ASCII letters a to z change.
    fun upper(s: String) = buildString { for (c in s) append(if (c in 'a'..'z') c - 32 else c) }
}
