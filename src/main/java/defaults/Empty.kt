package defaults

// Marks a state holder that holds nothing yet.
object Empty {
    val VALUE = Any()
}
