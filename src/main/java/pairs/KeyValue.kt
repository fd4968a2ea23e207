/*
 * One key paired with a value of any type, in the form BundleFactory.create consumes.
 */
package pairs

data class KeyValue(val key: String, val value: Any?)
