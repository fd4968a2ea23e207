/*
 * Creates a state flow seeded with the value; StateFlow skips later values equal to the current
 * one.
 */
package support

import kotlinx.coroutines.flow.MutableStateFlow

object StateHolders {
    fun create(value: Any?): MutableStateFlow<Any?> = MutableStateFlow(value)
}
