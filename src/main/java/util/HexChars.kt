/*
 * HEX_DIGITS maps a nibble from 0 to 15 to its lowercase digit, and DIGEST_CHARS is a single
 * buffer shared by every caller.
 */
package util

object HexChars {
    // Two hex digits for each byte of a SHA-256 digest.
    val DIGEST_CHARS = CharArray(64)
    val HEX_DIGITS = "0123456789abcdef".toCharArray()
}
