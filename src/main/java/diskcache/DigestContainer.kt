package diskcache

import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock

class DigestContainer {
    val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
}

// A key's write lock and how many threads want it.
class WriteLock {
    val lock = ReentrantLock()
    var interestedThreads = 0
}
