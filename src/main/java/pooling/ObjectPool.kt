/*
 * A LIFO pool: acquire reuses the object released most recently, and release drops the object once
 * maxSize objects are idle; both methods lock the pool.
 */
package pooling

// Reuses released objects, keeping at most maxSize; new ones come from the factory.
class ObjectPool(private val maxSize: Int, private val factory: () -> Any) {
    private val idle = ArrayDeque<Any>()

    @Synchronized
    fun acquire(): Any = idle.removeLastOrNull() ?: factory()

    @Synchronized
    fun release(obj: Any) {
        if (idle.size < maxSize) idle.addLast(obj)
    }
}
