// Stand-in for Play services' Status, which no registry serves to this build.
package com.google.android.gms.common.api

/**
 * Lacks the resolution PendingIntent and isSuccess of Play services' Status.
 */
data class Status(val statusCode: Int, val statusMessage: String?)
