/*
 * Reads a nested bundle by key; Bundle.getBundle gives null when the key is absent or holds no
 * bundle.
 */
package app.pipeline

import android.os.Bundle

object Bundles {
    fun getBundle(key: String?, bundle: Bundle): Bundle? = bundle.getBundle(key)
}
