/*
 * Small helpers behind an immutable list: an argument check, the growth of a backing array, and a
 * fixed-size list over a copied array.
 */
package immutable

object CollectionChecks {
    fun requireNonNegative(value: Int, name: String): Int {
        require(value >= 0) { "$name cannot be negative but was: $value" }
        return value
    }
}

/**
 * For example, oldLength 4 with minCapacity 5 gives 4 + 2 + 1 = 7, while minCapacity 10 gives 10.
 */
object Capacity {
    // The old length while minCapacity fits, else at least half as much again.
    fun expand(oldLength: Int, minCapacity: Int) = if (minCapacity <= oldLength) oldLength else maxOf(oldLength + (oldLength shr 1) + 1, minCapacity)
}

/**
 * copyOf pads with nulls when count exceeds the array's length and throws for a negative count;
 * the copy keeps the list apart from later writes to the array.
 */
object Lists {
    // The first count items of the array.
    fun fromArray(array: Array<Any?>, count: Int) = RegularList(array.copyOf(count))
}

class RegularList(private val items: Array<Any?>) {
    val count get() = items.size

    fun get(i: Int) = items[i]

    fun isEmpty() = count == 0
}
