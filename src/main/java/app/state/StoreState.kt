package app.state

// The revision an entry was written at.
data class StoreState(val revision: Long)
