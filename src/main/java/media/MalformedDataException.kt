/*
 * An IOException for input that doesn't parse; SessionTiming.parse throws it.
 */
package media

import java.io.IOException

class MalformedDataException(message: String) : IOException(message)
