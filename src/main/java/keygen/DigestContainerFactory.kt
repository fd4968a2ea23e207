/*
 * Makes a fresh DigestContainer on each call, fitting the factory an ObjectPool takes.
 */
package keygen

import diskcache.DigestContainer

class DigestContainerFactory : () -> Any {
    override fun invoke() = DigestContainer()
}
