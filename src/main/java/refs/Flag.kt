/*
 * A mutable boolean that starts false; a TransformCollector sets it to true once its transform
 * stops.
 */
package refs

class Flag {
    var value = false
}
