// Stand-in for Play services' BasePendingResult, which is served only inside an AAR.
package com.google.android.gms.common.api.internal

import com.google.android.gms.common.api.Status

open class BasePendingResult<R> {
    var status: Status? = null
        private set

    // Fails the result with the status unless it has one already.
    @Synchronized
    fun forceFailureUnlessReady(status: Status?) {
        // Only records the status, whereas Play services sets a failed result and notifies its
        // callbacks.
        if (this.status == null) this.status = status
    }
}
