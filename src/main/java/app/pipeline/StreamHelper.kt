/*
 * Bundles several unrelated roles into one class, where the integer kind chosen at construction
 * decides which role an instance plays. The roles are saved-state registry operations, a
 * digest-key cache, a per-key write-lock pool, failing pending results, surface processor
 * callbacks, flow collection stages and RTSP session callbacks. Each constructor fills the untyped
 * state and holder slots for its kind, and most methods cast those slots to the types their role
 * expects. Calling a method on an instance built for another kind therefore fails with a cast
 * error. Flow kinds chain instances, so collect on one kind calls collect on an upstream kept in
 * state or holder.
 */
package app.pipeline

import android.net.Uri
import android.os.Bundle
import android.util.SparseIntArray

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult

import java.util.Arrays
import java.util.Collections
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import actions.OutputAction
import availability.AvailabilityChecker
import base.CatchAction
import base.Errors
import cache.BoundedCache
import callbacks.CallbackList
import camera.CaptureSession
import camera.SessionSnapshot
import core.CollectAction
import core.ForwardingCollector
import core.ProcessorHolder
import defaults.Empty
import diskcache.DigestContainer
import diskcache.WriteLock
import dualsurface.DualProcessor
import errors.StatusException
import extractor.OutputSink
import extractor.SeekInfo
import extractor.TrackSink
import flow.FlowOps
import flow.Stream
import flow.StreamCollector
import flow.ThrowingSink
import flowinternal.AbortException
import flowinternal.ChannelTarget
import flowinternal.ContextCollector
import flowinternal.TransformCollector
import flowops.CompletionAction
import flowops.SourceFlow
import flowops.StartAction
import functions.Transform
import futures.ResultCallback
import handlers.CloseAction
import holders.ValueHolder
import immutable.Capacity
import immutable.CollectionChecks
import immutable.Lists
import immutable.RegularList
import jobs.Jobs
import keygen.DigestContainerFactory
import keys.CacheKey
import loading.SessionListener
import locking.LockPool
import media.MalformedDataException
import mediautil.MediaUtil
import pooling.ObjectPool
import pools.ObjectPools
import refs.Flag
import registry.RecreatorProvider
import registry.StateProvider
import rtsp.DataLoadable
import rtsp.LoaderWrapper
import rtsp.MediaDescription
import rtsp.MediaPeriod
import rtsp.MediaTrack
import rtsp.PeriodTask
import rtsp.ResponseInfo
import rtsp.SessionClient
import rtsp.SessionDescription
import rtsp.SessionTiming
import source.SampleBuffer
import support.AsciiCase
import support.BundleFactory
import support.CameraLog
import support.StateChecks
import support.StateHolders
import tasks.CompletionListener
import tasks.TaskResult
import tasks.TaskSource
import util.Checks
import util.HexChars

// Multi-purpose helper; `kind` selects which behaviour each member carries out.
class StreamHelper : ResultCallback, OutputSink, CompletionListener, Stream {
    /**
     * Set once in each constructor. It picks the branch in the kind-based constructor,
     * onSurfaceRequestFailed, accept and collect, while the remaining methods ignore it and assume
     * the right slot types.
     */
    @JvmField
    val kind: Int

    /**
     * Never reassigned after construction, and its runtime type depends on kind: a registry for
     * the saved-state kinds, a BoundedCache for kind 8, and a HashMap of write locks for kind 7.
     */
    @JvmField
    val state: Any?

    @JvmField
    var holder: Any?

    constructor(kind: Int) {
        // Any kind not listed below gets a fresh CaptureSession as state and a holder created from
        // Empty.VALUE.
        this.kind = kind
        when (kind) {
            2 -> {
                // The kind-1 helper nested as holder falls into the else branch, so it carries its
                // own separate CaptureSession.
                val snapshot = SessionSnapshot()
                snapshot.value = StateHolders.create(Empty.VALUE)
                state = snapshot
                holder = StreamHelper(1)
            }

            7 -> {
                // releaseLock reads this key-to-WriteLock map, and the LockPool receives locks
                // whose interest count reaches zero.
                state = HashMap<Any?, Any?>()
                holder = LockPool(2)
            }

            8 -> {
                // computeDigestKey caches its results here and borrows digest containers from this
                // synchronized pool of 10.
                state = BoundedCache(1000L)
                holder = ObjectPools.synchronizedPool(10, DigestContainerFactory())
            }

            10 -> {
                // Both maps are synchronized, and their keys drop out once they are no longer
                // referenced elsewhere; failPendingResults reads them as result-to-flag and
                // source-to-flag maps.
                state = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                holder = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }

            15 -> {
                val checker = AvailabilityChecker.INSTANCE
                state = SparseIntArray()
                holder = checker
            }

            else -> {
                state = CaptureSession()
                holder = StateHolders.create(Empty.VALUE)
            }
        }
    }

    /**
     * The marker argument is ignored; it only separates this signature from the three-argument
     * constructor, which takes its arguments in a different order.
     */
    constructor(state: Any?, holder: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.state = state
        this.holder = holder
    }

    constructor(owner: ObjectPool) {
        kind = 0
        holder = ValueHolder()
        state = owner
        // Runs only after both fields are assigned.
        Initializer.ensureReady()
    }

    /**
     * Kind 14 creates a kind-13 sibling over the same registry as its holder, while other kinds
     * start with a null holder that enableAutoRecreate fills lazily.
     */
    constructor(registryImpl: savedstate.RegistryImpl, kind: Int) {
        this.kind = kind
        when (kind) {
            14 -> {
                state = registryImpl
                holder = StreamHelper(registryImpl, 13)
            }

            else -> {
                state = registryImpl
                holder = null
            }
        }
    }

    /**
     * The argument order here is kind, holder, state, which is not the order of the four-argument
     * constructor.
     */
    constructor(kind: Int, holder: Any?, state: Any?) {
        this.kind = kind
        this.holder = holder
        this.state = state
    }

    /**
     * For kind 19, collect wraps each downstream collector in a TransformCollector with a fresh
     * Flag.
     */
    constructor(upstream: Stream, transform: Transform) {
        kind = 19
        state = upstream
        holder = transform
    }

    constructor(client: SessionClient) {
        kind = 4
        holder = client
        // The handler is obtained on the thread that runs this constructor.
        state = MediaUtil.handlerForCurrentLooper(null)
    }

    /**
     * Kind 3 logs under the single-surface tag and every other kind under the dual tag. A
     * cancelled request for target 2 is logged at debug level, and any other failure is logged as
     * a warning with the throwable.
     */
    override fun onSurfaceRequestFailed(throwable: Throwable?) {
        when (kind) {
            3 -> {
                val target = (state as surface.OutputConfig).targets
                if (target == 2 && throwable is CancellationException) {
                    CameraLog.debug("SurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                } else {
                    CameraLog.warn(
                        "SurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " + TargetNames.describe(target), throwable
                    )
                }
            }

            else -> {
                val target = (state as surface.OutputConfig).targets
                if (target == 2 && throwable is CancellationException) {
                    CameraLog.debug("DualSurfaceProcessorNode", "Downstream VideoCapture failed to provide Surface.")
                } else {
                    CameraLog.warn(
                        "DualSurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " + TargetNames.describe(target), throwable
                    )
                }
            }
        }
    }

    /**
     * A key can be consumed only once. Its entry is removed after the read, and the whole restored
     * bundle is dropped when it empties, so a second call for the same key returns null. Calling
     * this before restore raises an illegal-state error.
     */
    fun consumeRestoredStateForKey(key: String?): Bundle? {
        val registry = state as savedstate.RegistryImpl
        if (registry.restored) {
            val restored = registry.restoredState ?: return null
            // A missing key yields null, and the remove below then does nothing.
            val result = if (restored.containsKey(key)) Bundles.getBundle(key, restored) else null
            restored.remove(key)
            if (restored.isEmpty) registry.restoredState = null
            return result
        }
        Errors.illegalState("You can 'consumeRestoredStateForKey' only after the corresponding component has moved to the 'CREATED' state")
        return null
    }

    /**
     * Looks the key up under the cache lock first. On a miss it borrows a pooled container, feeds
     * the key into its MessageDigest and hex-encodes the digest. For example, byte 0xA5 becomes
     * Int -91, so (value and 0xff) ushr 4 gives 10 and value and 0xf gives 5, selecting those two
     * entries of HEX_DIGITS.
     */
    fun computeDigestKey(key: CacheKey): String {
        var safeKey: String? = synchronized(state as BoundedCache) { state.get(key) as String? }
        if (safeKey == null) {
            val container = (holder as ObjectPool).acquire() as DigestContainer
            try {
                key.updateDigest(container.messageDigest)
                val digest = container.messageDigest.digest()
                val chars = HexChars.DIGEST_CHARS
                // The shared character buffer stays locked until String copies it, so concurrent
                // callers cannot interleave their digits.
                synchronized(chars) {
                    // Two hex digits per digest byte.
                    for (index in digest.indices) {
                        val value = digest[index].toInt()
                        val offset = index * 2
                        val digits = HexChars.HEX_DIGITS
                        chars[offset] = digits[(value and 0xff) ushr 4]
                        chars[offset + 1] = digits[value and 0xf]
                    }
                    safeKey = String(chars)
                }
            } finally {
                (holder as ObjectPool).release(container)
            }
        }
        // The put also runs on cache hits, storing the same value again.
        synchronized(state as BoundedCache) {
            state.put(key, safeKey)
            return safeKey!!
        }
    }

    /**
     * Scans the providers linearly under the registry lock and returns the one under this fixed
     * key, or null if none is registered.
     */
    fun findSavedStateHandlesProvider(): StateProvider? {
        val registry = state as savedstate.RegistryImpl
        synchronized(registry.lock) {
            for ((key, value) in registry.providers) {
                if (key == "androidx.lifecycle.internal.SavedStateHandlesProvider") {
                    return value
                }
            }
            return null
        }
    }

    /**
     * Passes the CaptureSession in state to every callback in the holder's list, and the id is
     * unused. onConfigureFailed and onConfigured follow the same pattern.
     */
    fun onClosed(id: String) {
        for (callback in (holder as CallbackList).items) {
            callback.onClosed(state as CaptureSession)
        }
    }

    /**
     * If the processor is already released, the output surface is closed at once. Otherwise an
     * OutputAction is submitted together with a CloseAction for the same output. Kind 3 reads a
     * ProcessorRef and uses task code 17, while other kinds cast the held processor to
     * DualProcessor and use code 23.
     */
    override fun accept(value: Any?) {
        when (kind) {
            3 -> {
                val output = value as surface.OutputSurface
                val processor = (holder as surface.ProcessorRef).processor
                if (processor.released.get()) {
                    output.close()
                } else {
                    val task = OutputAction(17, processor, output)
                    processor.submit(task, CloseAction(17, output))
                }
            }

            else -> {
                val output = value as surface.OutputSurface
                val processor = (holder as ProcessorHolder).processor as DualProcessor
                if (processor.released.get()) {
                    output.close()
                } else {
                    val task = OutputAction(23, processor, output)
                    processor.submit(task, CloseAction(17, output))
                }
            }
        }
    }

    fun onConfigureFailed(id: String) {
        for (callback in (holder as CallbackList).items) {
            callback.onConfigureFailed(state as CaptureSession)
        }
    }

    override suspend fun collect(collector: StreamCollector) {
        when (kind) {
            16 -> {
                // For kind 16, an upstream failure is handed to the completion action through a
                // ThrowingSink and then rethrown. On normal completion the action runs with a null
                // cause through a context collector that is released afterwards.
                val action = holder as CompletionAction
                try {
                    (state as upstream.UpstreamFlow).collect(collector)
                } catch (e: Throwable) {
                    FlowOps.runSafely(ThrowingSink(e), action, e)
                    throw e
                }
                val safeCollector = ContextCollector(collector, coroutineContext)
                try {
                    action.run(safeCollector, null)
                } finally {
                    safeCollector.release()
                }
            }

            // For kind 17, the start action runs first and its collector is released before the
            // holder stream is collected with the original collector.
            17 -> {
                val safeCollector = ContextCollector(collector, coroutineContext)
                try {
                    (state as StartAction).run(safeCollector)
                } finally {
                    safeCollector.release()
                }
                (holder as Stream).collect(collector)
            }

            18 -> {
                // A non-null result is handed to the CatchAction together with the downstream
                // collector.
                val error = FlowOps.catchErrors(state as StreamHelper, collector)
                if (error != null) {
                    (holder as CatchAction).handle(collector, error)
                }
            }

            19 -> {
                val flag = Flag()
                (state as Stream).collect(TransformCollector(flag, collector, holder as Transform))
            }

            20 -> {
                val upstream = state as StreamHelper
                // Wraps the CollectAction in a ForwardingCollector in mode 2, and any other kind
                // falls to the else branch, which forwards a SourceFlow into a ChannelTarget in
                // mode 4.
                val forwarding = ForwardingCollector(2, holder as CollectAction, collector)
                try {
                    upstream.collect(forwarding)
                } catch (e: AbortException) {
                    // Only the abort raised by this collector ends the collection quietly.
                    if (e.owner !== forwarding) {
                        throw e
                    }
                    // Reached only on the quiet abort path, where it checks the coroutine context
                    // before returning normally.
                    Jobs.ensureActive(coroutineContext)
                }
            }

            else -> {
                (state as SourceFlow).collect(ForwardingCollector(4, collector, holder as ChannelTarget))
            }
        }
    }

    fun onConfigured(id: String) {
        for (callback in (holder as CallbackList).items) {
            callback.onConfigured(state as CaptureSession)
        }
    }

    override fun onPacketIgnored(seekInfo: SeekInfo?) {
        // Do nothing.
    }

    override fun postUpdate() {
        val period = holder as MediaPeriod
        // The task is posted to the period's handler instead of running on the caller's thread.
        period.handler.post(PeriodTask(period, 0))
    }

    /**
     * Here response.holder is the SessionDescription and response.state the ResponseInfo. A
     * missing range attribute keeps DEFAULT timing, while a malformed one reports a session
     * failure and returns before any track is built.
     */
    fun onDescribeResponse(response: StreamHelper) {
        val client = holder as SessionClient
        var timing = SessionTiming.DEFAULT
        val range = (response.holder as SessionDescription).attributes.get("range")
        if (range != null) {
            try {
                timing = SessionTiming.parse(range)
            } catch (e: MalformedDataException) {
                client.sessionListener.onSessionFailed("SDP format error.", e)
                return
            }
        }
        val uri: Uri = client.uri
        CollectionChecks.requireNonNegative(4, "initialCapacity")
        var tracks = arrayOfNulls<Any>(4)
        var i = 0
        var count = 0
        while (true) {
            val descriptions: RegularList = (response.holder as SessionDescription).mediaDescriptions
            if (i >= descriptions.count) {
                break
            }
            val description = descriptions.get(i) as MediaDescription
            // Upper-casing makes the match case-insensitive, and encodings outside this list are
            // skipped silently.
            val encoding: String = AsciiCase.upper(description.rtpMap.mediaEncoding)
            when (encoding) {
                "MPEG4-GENERIC", "L8", "AC3", "AMR", "L16", "VP8", "VP9", "H264", "H265", "OPUS", "PCMA",
                "PCMU", "MP4A-LATM", "AMR-WB", "MP4V-ES", "H263-1998", "H263-2000" -> {
                    val track = MediaTrack(response.state as ResponseInfo, description, uri)
                    val length = tracks.size
                    val newCount = count + 1
                    // The array is copied only when the needed size exceeds the current length.
                    // For example, adding a fifth track to a length-4 array grows it.
                    val capacity = Capacity.expand(length, newCount)
                    if (capacity > tracks.size) {
                        tracks = Arrays.copyOf(tracks, capacity)
                    }
                    tracks[count] = track
                    count = newCount
                }
            }
            i++
        }
        // The list covers only the first count slots, so unused null capacity is excluded.
        val trackList = Lists.fromArray(tracks, count)
        val empty = trackList.isEmpty()
        val listener = client.sessionListener
        // When no supported track remains, the failure is reported and no loader is started.
        if (empty) {
            listener.onSessionFailed("No playable track.", null)
            return
        }
        val stopTimeMs = timing.stopTimeMs
        val period = listener.period as MediaPeriod
        // Each track gets a LoaderWrapper at its list index, which is added to the period, and
        // loading starts immediately.
        for (index in 0 until trackList.count) {
            val track = trackList.get(index) as MediaTrack
            val wrapper = LoaderWrapper(period, track, index, period.channelFactory)
            period.loaderWrappers.add(wrapper)
            val loadable: DataLoadable = wrapper.loadInfo.loadable
            val callback: SessionListener = period.loaderCallback
            wrapper.loader.startLoading(loadable, callback, 0)
        }
        val timelineSource = period.listener.source
        // The duration is stop minus start in milliseconds, converted to microseconds. When the
        // stop time is unset, the timeline is marked live and not seekable.
        timelineSource.durationUs = MediaUtil.millisToMicros(stopTimeMs - timing.startTimeMs)
        timelineSource.seekable = !(stopTimeMs == TIME_UNSET)
        timelineSource.live = stopTimeMs == TIME_UNSET
        timelineSource.placeholder = false
        timelineSource.refreshTimeline()
        // Set only after the timeline has been refreshed.
        client.hasReceivedTracks = true
    }

    /**
     * Requires session state 2, then moves to state 1 and clears the authorization flag. A pending
     * seek position that is set restarts playback from it, converted to milliseconds.
     */
    fun onResumeRequested() {
        val client = holder as SessionClient
        StateChecks.check(client.sessionState == 2)
        client.sessionState = 1
        client.authorizationRequested = false
        val pendingSeekPositionUs = client.pendingSeekPositionUs
        if (pendingSeekPositionUs != TIME_UNSET) {
            client.startPlayback(MediaUtil.microsToMillis(pendingSeekPositionUs))
        }
    }

    /**
     * Attaches the registry if needed. Restore is allowed only while the owner is below STARTED,
     * and only once, and it keeps the nested bundle under the fixed key, or null if that key is
     * absent.
     */
    fun performRestore(bundle: Bundle?) {
        val impl = state as savedstate.RegistryImpl
        val owner: androidx.lifecycle.LifecycleOwner = impl.owner
        if (!impl.attached) {
            impl.performAttach()
        }
        if (!owner.lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) {
            if (!impl.restored) {
                impl.restoredState =
                    if (bundle != null && bundle.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key"))
                        Bundles.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", bundle)
                    else null
                impl.restored = true
                return
            }
            Errors.illegalState("SavedStateRegistry was already restored.")
            return
        }
        Errors.illegalStateWith("performRestore cannot be called when owner is ", owner.lifecycle.currentState)
    }

    /**
     * Unconsumed restored entries are copied first, so a provider registered under the same key
     * overwrites them. Nothing is written when the result is empty, and only then may outBundle be
     * null.
     */
    fun saveState(outBundle: Bundle?) {
        val registry = state as savedstate.RegistryImpl
        val saved = BundleFactory.create()
        val restored = registry.restoredState
        if (restored != null) saved.putAll(restored)
        synchronized(registry.lock) {
            for ((key, value) in registry.providers) {
                saved.putBundle(key, value.saveState())
            }
        }
        if (!saved.isEmpty) outBundle!!.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", saved)
    }

    override fun onComplete(task: TaskResult?) {
        ((holder as StreamHelper).holder as MutableMap<Any?, Any?>).remove(state as TaskSource)
    }

    /**
     * A duplicate key throws IllegalArgumentException. Because the map is a LinkedHashMap,
     * saveState visits providers in registration order.
     */
    fun registerSavedStateProvider(key: String?, provider: StateProvider) {
        val registry = state as savedstate.RegistryImpl
        synchronized(registry.lock) {
            if ((registry.providers as LinkedHashMap<String?, StateProvider>).containsKey(key)) {
                throw IllegalArgumentException("SavedStateProvider with the given key is already registered")
            }
            (registry.providers as LinkedHashMap<String?, StateProvider>)[key] = provider
        }
    }

    /**
     * Decrements the interest count under this instance's lock. At zero the lock is removed from
     * the map and offered to the pool, unless the pool already holds 10, and the unlock happens
     * after leaving the monitor. A count of 1 drops to 0 and removes the lock, while a count of 0
     * throws.
     */
    fun releaseLock(key: String?) {
        val writeLock: WriteLock = synchronized(this) {
            val found = (state as HashMap<String?, Any?>)[key]
            Checks.notNull("Argument must not be null", found)
            val current = found as WriteLock
            val held = current.interestedThreads
            if (held < 1) {
                throw IllegalStateException("Cannot release a lock that is not held, safeKey: " + key +
                        ", interestedThreads: " + current.interestedThreads)
            }
            current.interestedThreads = held - 1
            if (held - 1 == 0) {
                val removed = (state as HashMap<String?, Any?>).remove(key) as WriteLock
                if (removed != current) {
                    throw IllegalStateException("Removed the wrong lock, expected to remove: " + current +
                            ", but actually removed: " + removed + ", safeKey: " + key)
                }
                val lockPool = holder as LockPool
                synchronized(lockPool.queue) {
                    if (lockPool.queue.size < 10) {
                        lockPool.queue.offer(removed)
                    }
                }
            }
            current
        }
        writeLock.lock.unlock()
    }

    /**
     * Works only while the registry allows saving. It creates the RecreatorProvider lazily,
     * requires androidx.lifecycle.j to have a no-arg constructor, and then adds that class name to
     * the provider.
     */
    fun enableAutoRecreate() {
        if ((state as savedstate.RegistryImpl).allowingSavingState) {
            holder = holder as RecreatorProvider? ?: RecreatorProvider(this)
            try {
                androidx.lifecycle.j::class.java.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                throw IllegalArgumentException(
                    "Class " + androidx.lifecycle.j::class.java.simpleName + " must have default constructor in order to be " +
                            "automatically recreated", e
                )
            }
            val provider = holder as RecreatorProvider?
            if (provider != null) {
                val name = androidx.lifecycle.j::class.java.name
                provider.classes.add(name)
            }
            return
        }
        Errors.illegalState("Can not perform this action after onSaveInstanceState")
    }

    /**
     * Both maps are copied under their own locks, and the failures run outside those locks. With
     * includeAll false, only entries whose flag is true are failed: results are forced to fail
     * unless ready, and sources receive a StatusException.
     */
    fun failPendingResults(includeAll: Boolean, status: Status?) {
        val results = synchronized(state as Map<Any?, Any?>) { HashMap<Any?, Any?>(state) }
        val sources = synchronized(holder as Map<Any?, Any?>) { HashMap<Any?, Any?>(holder as Map<Any?, Any?>) }
        for ((key, value) in results) {
            if (!includeAll && !(value as Boolean)) {
                continue
            }
            (key as BasePendingResult<*>).forceFailureUnlessReady(status)
        }
        for ((key, value) in sources) {
            if (!includeAll && !(value as Boolean)) {
                continue
            }
            (key as TaskSource).trySetError(StatusException(status))
        }
    }

    /**
     * Ignores id and type and returns the same SampleBuffer for every track.
     */
    override fun track(id: Int, type: Int): TrackSink = state as SampleBuffer

    companion object {
        // Marker for an unset time value.
        private const val TIME_UNSET = -9223372036854775807L
    }
}
