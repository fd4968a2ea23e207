// Stand-in for Play services' minified BasePendingResult, which no registry serves under this name.
package com.google.android.gms.common.api.internal

import com.google.android.gms.common.api.Status

open class BasePendingResult<R> {
    var status: Status? = null
        private set

    // Fails the result with the status unless it has one already.
    @Synchronized
    fun c(status: Status?) {
        if (this.status == null) this.status = status
    }
}
