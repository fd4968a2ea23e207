/*
 * Wraps a nullable Status, and uses its text as the exception message, which is null when there is
 * no status.
 */
package errors

import com.google.android.gms.common.api.Status

class StatusException(val status: Status?) : Exception(status?.toString())
