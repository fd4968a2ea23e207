/*
 * A one-shot completion primitive: TaskSource ends its task with an error. Only the first
 * trySetError wins and returns true; later calls return false and change nothing. Listeners added
 * before completion run once on the failing thread, and those added after it run at once on the
 * adding thread.
 */
package tasks

fun interface CompletionListener {
    fun onComplete(task: TaskResult?)
}

// A task that ends once; its completion listeners run when it does.
class TaskResult {
    var error: Exception? = null
        private set
    var isComplete = false
        private set
    private val listeners = ArrayList<CompletionListener>()

    fun addOnCompleteListener(listener: CompletionListener) {
        // Checking and adding in one synchronized block means each listener is either queued
        // before fail marks completion or run here; none is missed or run twice.
        if (synchronized(this) { !isComplete && listeners.add(listener) }) return
        listener.onComplete(this)
    }

    internal fun fail(e: Exception): Boolean {
        synchronized(this) {
            if (isComplete) return false
            isComplete = true
            error = e
        }
        listeners.forEach { it.onComplete(this) }
        return true
    }
}

// Ends its task.
class TaskSource {
    val task = TaskResult()

    fun trySetError(e: Exception) = task.fail(e)
}
