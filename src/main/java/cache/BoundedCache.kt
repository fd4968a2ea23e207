/*
 * An access-ordered LinkedHashMap in which get and put both mark a key as recent; with maxSize 2,
 * a third new key evicts the key touched longest ago.
 */
package cache

// Keeps at most maxSize entries; the least recently used go first.
class BoundedCache(private val maxSize: Long) {
    private val map = object : LinkedHashMap<Any?, Any?>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any?, Any?>?) = size > maxSize
    }

    fun get(key: Any?): Any? = map[key]

    fun put(key: Any?, value: Any?): Any? = map.put(key, value)
}
