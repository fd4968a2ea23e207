/*
 * Builds the log label of a camera id; for example "0" gives "Camera@0".
 */
package app.common

// Readable names of camera device ids, for the logs.
object DeviceIds {
    fun format(path: String): String = "Camera@$path"
}
