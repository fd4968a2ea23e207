/*
 * Has one method, so a lambda can feed bytes to the digest, as Example does.
 */
package keys

import java.security.MessageDigest

// A cache key feeds what identifies it to the digest.
fun interface CacheKey {
    fun updateDigest(digest: MessageDigest)
}
