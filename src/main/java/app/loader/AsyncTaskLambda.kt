/*
 * Runs one of seven coroutine bodies, chosen by caseId: opening a device and waiting for its
 * state, running a block under a serial executor's lock, running a query and handing its result
 * lines to a sink, three repository store writes that are awaited, and a sync prepare whose
 * Deferred is awaited. Each body is a step machine driven by label. Before a suspension point it
 * saves what it still needs into captured and advances label, then returns COROUTINE_SUSPENDED.
 * When it resumes, it reads result to continue. invoke goes through create, so every run starts
 * from a fresh instance with label 0.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS")

package app.loader

import android.util.Log
import app.actions.LockActions
import app.common.DeviceIds
import app.common.ResultSink
import app.data.DataRepository
import app.data.DataSync
import app.data.StoreKey
import app.pipeline.ResultLines
import app.query.QueryOptions
import app.query.QueryService
import app.query.QueryTarget
import app.state.StoreState
import app.sync.AsyncLock
import app.sync.AsyncLocks
import app.work.SerialExecutor
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/**
 * A single class serves every case, and caseId is fixed at construction. The meaning of each
 * captured slot depends on the case and can change between steps.
 */
class AsyncTaskLambda private constructor(
    val caseId: Int,
    // Four slots holding each case's captured values and its state across suspensions.
    val captured: Array<Any?>,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * Holds the step to resume at. It is set before each suspending call so that the resumed
     * invokeSuspend enters the matching branch. Any value a case does not expect throws
     * IllegalStateException.
     */
    var label: Int = 0

    /**
     * Stores the slots in the order receiver, subject, argument, extra.
     */
    constructor(receiver: Any?, subject: Any?, argument: Any?, extra: Any?, continuation: Continuation<Any?>?, caseId: Int) :
        this(caseId, arrayOf(receiver, subject, argument, extra), continuation)

    /**
     * Slot 0 starts as null because case 0 later keeps the opened session there across suspension.
     */
    constructor(loader: DeviceOpener, path: String, request: OpenRequest, continuation: Continuation<Any?>?) :
        this(0, arrayOf(null, loader, path, request), continuation)

    /**
     * Slots 0 and 1 start as null. create puts the coroutine scope into slot 1, and case 1 later
     * reuses both slots for the block and the lock.
     */
    constructor(executor: SerialExecutor, block: suspend CoroutineScope.() -> Unit, continuation: Continuation<Any?>?) :
        this(1, arrayOf(null, null, executor, block), continuation)

    /**
     * The repository goes into slot 0, where cases 3 to 5 read it to reach its store.
     */
    constructor(repository: DataRepository, continuation: Continuation<Any?>?, subject: Any?, argument: Any?, extra: Any?, caseId: Int) :
        this(caseId, arrayOf(repository, subject, argument, extra), continuation)

    // Starts a suspending call with this lambda as its continuation.
    private fun runSuspending(call: suspend () -> Any?): Any? = call.startCoroutineUninterceptedOrReturn(this)

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (caseId) {
            0 -> {
                // The path is read on every entry because each exit logs it.
                val path = captured[2] as String
                val session: DeviceSession?
                val state: Any?
                if (label == 2) {
                    session = captured[0] as DeviceSession
                    state = result.getOrThrow()
                } else {
                    val opened: Any?
                    when (label) {
                        0 -> {
                            result.getOrThrow()
                            val loader = captured[1] as DeviceOpener
                            val request = captured[3] as OpenRequest
                            label = 1
                            // label becomes 1 before the call. If open suspends, the resumed run
                            // takes branch 1 and receives the OpenResult there.
                            opened = runSuspending { loader.open(path, request, OpenListener(0)) }
                            if (opened == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        }
                        1 -> opened = result.getOrThrow()
                        else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    session = (opened as OpenResult).session
                    // A null session ends the run at once with OpenOutcome(null, null) and skips
                    // the state wait.
                    if (session == null) {
                        Log.e("CXCP", "Failed to open ${DeviceIds.format(path)}!")
                        return OpenOutcome(null, null)
                    }
                    // The session is kept in a slot because locals are lost when the body
                    // suspends.
                    captured[0] = session
                    label = 2
                    // Waits for the first state that the predicate accepts.
                    state = runSuspending { session.state.first(StatePredicate(2, null, 3) as suspend (DeviceState) -> Boolean) }
                    if (state == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                // Only an OpenedState yields the device and session. Any other state logs a
                // failure and returns a pair of nulls.
                return if (state is OpenedState) {
                    Log.i("CXCP", "${DeviceIds.format(path)} opened successfully.")
                    OpenOutcome(state.device, session)
                } else {
                    Log.e("CXCP", "Failed to open ${DeviceIds.format(path)}!")
                    OpenOutcome(null, null)
                }
            }
            1 -> {
                val heldLock: AsyncLock
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        (captured[1] as CoroutineScope).coroutineContext.ensureActive()
                        val lock = (captured[2] as SerialExecutor).lock
                        val block = captured[3]
                        // The scope is no longer needed, so slot 1 now holds the lock and slot 0
                        // holds the block.
                        captured[1] = lock
                        captured[0] = block
                        label = 1
                        // If acquiring does not suspend, resumption is posted through the
                        // intercepted continuation. Either way the block runs in step 1 after a
                        // dispatch, and this call returns COROUTINE_SUSPENDED.
                        if (LockActions.ACQUIRE.startCoroutineUninterceptedOrReturn(lock, this) != COROUTINE_SUSPENDED) {
                            intercepted().resumeWith(Result.success(Unit))
                        }
                        return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        val block = captured[0] as suspend CoroutineScope.() -> Unit
                        heldLock = captured[1] as AsyncLock
                        result.getOrThrow()
                        // If the block throws before suspending, the lock is released and the
                        // exception is rethrown.
                        try {
                            captured[1] = heldLock
                            // The block slot is cleared because the block is not needed after it
                            // starts.
                            captured[0] = null
                            label = 2
                            if (runSuspending { coroutineScope(block) } == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                        } catch (exception: Throwable) {
                            AsyncLocks.release(heldLock)
                            throw exception
                        }
                    }
                    // Step 2 means the block finished after suspending. A failure releases the
                    // lock before the exception is rethrown.
                    2 -> {
                        heldLock = captured[1] as AsyncLock
                        try {
                            result.getOrThrow()
                        } catch (exception: Throwable) {
                            AsyncLocks.release(heldLock)
                            throw exception
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Both successful paths arrive here, so a completed block releases the lock
                // exactly once.
                AsyncLocks.release(heldLock)
                return Unit
            }
            2 -> {
                if (label != 0 && label != 1) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                // Only the first entry checks result outside the try. On resume, result is read
                // inside the try, so a query failure becomes lines instead of an exception.
                if (label == 0) result.getOrThrow()
                val list: List<Any?> = try {
                    val value: Any?
                    if (label == 0) {
                        val service = captured[0] as QueryService
                        val target = captured[1] as QueryTarget
                        val options = captured[2] as QueryOptions
                        label = 1
                        value = runSuspending { service.execute(target, options) }
                        if (value == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    } else {
                        value = result.getOrThrow()
                    }
                    ResultLines.toLines(value)
                } catch (exception: Throwable) {
                    // Any Throwable, including cancellation, becomes three lines: the simple class
                    // name, the toString text, and the cause followed by the stack trace.
                    listOf(exception.javaClass.simpleName, exception.toString(), "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}")
                }
                // The sink receives exactly one list per completed run, whether the query
                // succeeded or failed.
                val callback = captured[3] as ResultSink
                callback.accept(list)
                return Unit
            }
            3 -> {
                if (label == 0) {
                    result.getOrThrow()
                    // Starts the write and captures its Deferred before suspending, so the write
                    // begins even if the await suspends.
                    val deferred = DataRepository.storeOf(captured[0] as DataRepository).putAllAsync(captured[1] as Map<*, *>, captured[2] as StoreKey, captured[3] as StoreState)
                    label = 1
                    // Returns either COROUTINE_SUSPENDED or the awaited value directly, with no
                    // further step after it.
                    return runSuspending { deferred.await() }
                }
                // Step 1 passes the awaited value through, or rethrows its failure.
                if (label != 1) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                return result.getOrThrow()
            }
            4 -> {
                if (label == 0) {
                    result.getOrThrow()
                    // Follows the same pattern as case 3, but merges the map instead of putting
                    // all entries.
                    val deferred = DataRepository.storeOf(captured[0] as DataRepository).mergeAsync(captured[1] as Map<*, *>, captured[2] as StoreKey, captured[3] as StoreState)
                    label = 1
                    return runSuspending { deferred.await() }
                }
                if (label != 1) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                return result.getOrThrow()
            }
            5 -> {
                if (label == 0) {
                    result.getOrThrow()
                    // Follows the same pattern, with three lists passed straight from slots 1 to
                    // 3.
                    val deferred = DataRepository.storeOf(captured[0] as DataRepository).replaceAsync(captured[1] as List<*>, captured[2] as List<*>, captured[3] as List<*>)
                    label = 1
                    return runSuspending { deferred.await() }
                }
                if (label != 1) throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                return result.getOrThrow()
            }
            else -> {
                // Handles every caseId from 6 upward. It prepares a sync, then waits on the
                // Deferred that prepare returns.
                val value: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val sync = captured[0] as DataSync
                        val key = captured[1] as StoreKey
                        val storeState = captured[3] as StoreState
                        // The values map sits in slot 2, but prepare takes the key before the
                        // values.
                        val values = captured[2] as Map<*, *>
                        label = 1
                        value = runSuspending { DataSync.prepare(sync, key, values, storeState) }
                        if (value == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> value = result.getOrThrow()
                    // Step 2 means the await finished after suspending. Its value is discarded and
                    // the result is Unit.
                    2 -> {
                        result.getOrThrow()
                        return Unit
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // The prepared value must be a Deferred, or this cast throws.
                val deferred = value as Deferred<*>
                label = 2
                if (runSuspending { deferred.await() } == COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                return Unit
            }
        }
    }

    /**
     * Builds a new instance from this one's captured inputs and the given completion, so every run
     * keeps its own label and slots. Only case 1 uses value, storing the scope in slot 1.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val created = when (caseId) {
            0 -> AsyncTaskLambda(captured[1] as DeviceOpener, captured[2] as String, captured[3] as OpenRequest, continuation)
            1 -> {
                val lambda = AsyncTaskLambda(captured[2] as SerialExecutor, captured[3] as suspend CoroutineScope.() -> Unit, continuation)
                lambda.captured[1] = value
                lambda
            }
            2 -> AsyncTaskLambda(captured[0], captured[1], captured[2], captured[3], continuation, 2)
            3 -> AsyncTaskLambda(captured[0] as DataRepository, continuation, captured[1], captured[2], captured[3], 3)
            4 -> AsyncTaskLambda(captured[0] as DataRepository, continuation, captured[1], captured[2], captured[3], 4)
            5 -> AsyncTaskLambda(captured[0] as DataRepository, continuation, captured[1], captured[2], captured[3], 5)
            else -> AsyncTaskLambda(captured[0], captured[1], captured[2], captured[3], continuation, 6)
        }
        return created as Continuation<Unit>
    }

    /**
     * p1 is the receiver and p2 is the completion. The fresh body starts at once and returns its
     * result or COROUTINE_SUSPENDED.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as AsyncTaskLambda).invokeSuspend(Result.success(Unit))
    }
}
