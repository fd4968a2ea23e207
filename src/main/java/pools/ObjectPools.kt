/*
 * Builds an ObjectPool whose methods are already synchronized.
 */
package pools

import pooling.ObjectPool

object ObjectPools {
    fun synchronizedPool(maxSize: Int, factory: () -> Any) = ObjectPool(maxSize, factory)
}
