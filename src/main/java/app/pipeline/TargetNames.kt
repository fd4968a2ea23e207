/*
 * Names target bit flags; for example 5 gives "PREVIEW|IMAGE_CAPTURE", while 0 or the bit 8 alone
 * gives an empty string.
 */
package app.pipeline

object TargetNames {
    private val NAMES = listOf(1 to "PREVIEW", 2 to "VIDEO_CAPTURE", 4 to "IMAGE_CAPTURE")

    // The names of the set target bits, joined by "|".
    fun describe(targets: Int): String = NAMES.filter { targets and it.first != 0 }.joinToString("|") { it.second }
}
