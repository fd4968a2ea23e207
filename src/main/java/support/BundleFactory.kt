/*
 * Builds a Bundle sized for the pairs and puts each value by its runtime type. A later pair with
 * the same key overwrites an earlier one, and any other value that isn't a string fails the String
 * cast.
 */
package support

import android.os.Bundle
import pairs.KeyValue

object BundleFactory {
    // Values are bundles, string lists or strings.
    fun create(vararg pairs: KeyValue): Bundle = Bundle(pairs.size).apply {
        for ((key, value) in pairs) {
            when (value) {
                is Bundle -> putBundle(key, value)
                is ArrayList<*> -> putStringArrayList(key, value as ArrayList<String>)
                else -> putString(key, value as String?)
            }
        }
    }
}
