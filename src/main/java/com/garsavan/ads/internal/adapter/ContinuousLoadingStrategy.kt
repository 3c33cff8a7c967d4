package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Continuous loading strategy that runs two concurrent loop coroutines per format.
 *
 * - **Fallback loop**: Waits for a loaded ad, retries indefinitely on failure with
 *   exponential backoff.
 * - **High CPM loop**: Runs full waterfall on each cycle, sorted by effective bid
 *   floor descending. Respects cooldown group attempt limits.
 * - Strict priority: if any high CPM ad is ready, fallback is ignored.
 * - During activity: continuously loads the next ad in background.
 * - On `onAdShown`: advances `adLoadId` and releases both loops; each loop also moves
 *   on when its own parked ad is invalidated.
 * - **Stateless**: no persistent storage. Fresh cooldown/state on every app start.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
) : LoadingStrategy {

    companion object {
        private const val TAG = "ContinuousLoadingStrategy"

        internal data class AdUnitPartition(
            val fallback: AdUnit?,
            val highCpm: List<AdUnit>,
        )

        /**
         * Select exactly one fallback ad unit according to the elect rule:
         *
         *  1. If config-provided list is non-empty: sort by effective bid floor ascending and
         *     pick the first unit with `isFallback=true`, otherwise the first element.
         *  2. If config-provided list is empty: synthesize a single `AdUnit(publisherAdUnitId,
         *     isFallback = true)` if the publisher id is non-null. Otherwise return `null`.
         */
        fun electFallback(adUnits: List<AdUnit>, publisherAdUnitId: String?): AdUnit? {
            if (adUnits.isEmpty()) {
                // An empty config list with a publisher id yields this synthesized unit, and the
                // high-CPM pool is then empty.
                return publisherAdUnitId?.let { AdUnit(it, isFallback = true) }
            }
            val sorted = adUnits.sortedBy { it.overrideBidFloor ?: it.bidFloor }
            /*
             * Example with effective floors 5 (not flagged), 2 (flagged), 1 (not flagged): sorted
             * 1, 2, 5 elects 2. With nothing flagged it elects 1, the cheapest. overrideBidFloor,
             * when set, wins over bidFloor.
             */
            return sorted.firstOrNull { it.isFallback } ?: sorted.first()
        }

        /**
         * Partition ad units into the fallback candidate and the high-CPM pool
         * (sorted by effective bid floor descending).
         */
        fun partitionAdUnits(
            adUnits: List<AdUnit>,
            publisherAdUnitId: String?,
        ): AdUnitPartition {
            val fallback = electFallback(adUnits, publisherAdUnitId)
            // Units are compared by equality, so any duplicate equal to the elected fallback also
            // leaves the high-CPM pool.
            val highCpmPool = adUnits.filter { it != fallback }.sortedByDescending { it.overrideBidFloor ?: it.bidFloor }
            // The elected unit may not carry isFallback, for example when none was flagged, so the
            // flag is forced on the returned copy.
            return AdUnitPartition(fallback = fallback?.copy(isFallback = true), highCpm = highCpmPool)
        }
    }

    /**
     * Signal dispatched when an ad finishes loading for a format.
     * Used by [awaitLoadedAd] to wait for the next ad.
     */
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()

    private class FormatState(
        val adLoadIdRef: AtomicReference<String>,
        val fallbackJob: Job,
        val highCpmJob: Job,
    ) {
        /** The ads each loop has loaded and parked, waiting to be shown. Read by [getLoadedAd].
         *  Volatile for cross-thread visibility. */
        @Volatile var loadedFallbackAd: FullscreenAd? = null
        @Volatile var loadedHighCpmAd: FullscreenAd? = null

        /** Each loop's own "wait for the ad to be shown" gate, resumed by [onAdShown]. */
        val fallbackShowContinuation: AtomicReference<CancellableContinuation<Unit>?> =
            AtomicReference(null)
        val highCpmShowContinuation: AtomicReference<CancellableContinuation<Unit>?> =
            AtomicReference(null)
    }

    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    /** Per-format cooldown tracking state. In-memory only, cleared on process death. */
    private val cooldownTracker = CooldownTracker()

    /**
     * Per-format publisher ad unit ID used both for fallback election and high-CPM eligibility.
     * Updated by each [startLoading] call with a non-blank id.
     */
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    /**
     * Local wake-up signal separate from the config repository's strategy update stream.
     * Bumped when a publisher ad unit ID first arrives so an idle loop can retry immediately.
     */
    private val publisherIdUpdates = MutableStateFlow(0)

    /**
     * Shared wake-up signal for both loops: changes when either the live config OR the captured
     * publisher id changes.
     */
    internal val wakeupUpdates: Flow<Int> =
        combine(configRepository.strategyUpdates, publisherIdUpdates) { a, b -> a + b }

    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    ) {
        // A blank id is treated as no id, and it never overwrites a stored one.
        val newPublisherId = publisherAdUnitId?.takeIf { it.isNotBlank() }
        // Lock the check-then-register step, so two concurrent calls for one format cannot launch
        // two pairs of loops. It also makes the "first publisher id" decision atomic.
        val publisherIdAdded = synchronized(formatStates) {
            val hadNoPublisherIdBefore = publisherAdUnitIds[adFormatType] == null
            if (newPublisherId != null) {
                publisherAdUnitIds[adFormatType] = newPublisherId
            }
            // True only on the first non-blank id for this format. A later different id replaces
            // the stored one but does not bump the wake-up counter.
            val added = hadNoPublisherIdBefore && newPublisherId != null
            when {
                formatStates.containsKey(adFormatType) -> {
                    GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
                }
                else -> {
                    GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")
                    // replay = 1 keeps the last load signal, so an awaiter that subscribes after
                    // the ad loaded still wakes and re-checks.
                    val signal = MutableSharedFlow<Unit>(replay = 1)
                    adLoadedSignals[adFormatType] = signal
                    val onAdLoaded: () -> Unit = { signal.tryEmit(Unit) }

                    // Both loops share this reference, so one onAdShown renews the load id for
                    // both.
                    val adLoadIdRef = AtomicReference(adInstanceManager.newAdLoadId())

                    // Both loops are launched lazily and only started once their state is registered.
                    val fallbackJob = scope.launch(start = CoroutineStart.LAZY) {
                        runFallbackLoop(
                            adFormatType = adFormatType,
                            adLoadIdRef = adLoadIdRef,
                            trackAdSequentialCall = trackAdSequentialCall,
                            onAdLoaded = onAdLoaded,
                        )
                    }
                    val highCpmJob = scope.launch(start = CoroutineStart.LAZY) {
                        runHighCpmLoop(
                            adFormatType = adFormatType,
                            adLoadIdRef = adLoadIdRef,
                            trackAdSequentialCall = trackAdSequentialCall,
                            trackCooldownSkip = trackCooldownSkip,
                            onAdLoaded = onAdLoaded,
                        )
                    }
                    // State is registered before either job starts. A loop that loads quickly then
                    // finds it at formatStates[adFormatType] instead of hitting its `?: break`.
                    formatStates[adFormatType] = FormatState(
                        adLoadIdRef = adLoadIdRef,
                        fallbackJob = fallbackJob,
                        highCpmJob = highCpmJob,
                    )
                    fallbackJob.start()
                    highCpmJob.start()
                }
            }
            added
        }

        // `update` keeps the increment atomic if two callers race on the same flow.
        if (publisherIdAdded) {
            publisherIdUpdates.update { it + 1 }
        }
    }

    /**
     * True when either loop has parked an ad that is ready to be shown right now.
     */
    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean {
        val state = formatStates[adFormatType] ?: return false
        // A ready high-CPM ad always wins, and the fallback is consulted only when it is absent or
        // not ready.
        if (state.loadedHighCpmAd?.isReady() == true) return true
        return state.loadedFallbackAd?.isReady() == true
    }

    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // High CPM preferred when available & ready; else the ad the fallback loop is parked on.
        state.loadedHighCpmAd?.let { ad -> if (ad.isReady()) return ad }
        state.loadedFallbackAd?.let { ad -> if (ad.isReady()) return ad }
        return null
    }

    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        // Fast path: ad is already loaded
        getLoadedAd(adFormatType)?.let { return it }

        val signal = adLoadedSignals[adFormatType]
            ?: error("Loading not started for $adFormatType")

        // Re-check on each signal; with replay=1, late subscribers also get the replayed signal.
        // stopLoading emits once more on the signal it removes, so a waiting caller then fails.
        return signal
            .map { getLoadedAd(adFormatType) }
            .first { it != null || adLoadedSignals[adFormatType] !== signal }
            ?: error("Loading not started for $adFormatType")
    }

    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        val state = formatStates[adFormatType] ?: return
        // The new id is set before the loops are resumed, so their next iteration snapshots it
        // rather than the id of the ad just shown.
        state.adLoadIdRef.set(adInstanceManager.newAdLoadId())
        GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")
        // Nothing is resumed for a loop that is not parked, for example one still loading or
        // backing off.
        state.fallbackShowContinuation.getAndSet(null)?.resume(Unit)
        state.highCpmShowContinuation.getAndSet(null)?.resume(Unit)
    }

    override fun stopLoading(adFormatType: GarsavanAdFormatType) {
        // Removing first makes a repeated stop return early. A loop that finishes a load after
        // this finds no state and exits via `?: break`.
        val state = formatStates.remove(adFormatType) ?: return

        GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")
        state.fallbackJob.cancel()
        state.highCpmJob.cancel()
        // After this, awaitLoadedAd for the format fails with "Loading not started" unless a ready
        // ad is still reachable, which it is not once state is removed. The emit wakes the callers
        // already waiting, so they fail the same way.
        adLoadedSignals.remove(adFormatType)?.tryEmit(Unit)
    }

    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")
        // Keys are copied because stopLoading removes entries while iterating.
        formatStates.keys.toList().forEach { stopLoading(it) }
    }

    // ---- Fallback loop ----

    /**
     * Fallback loop: ensures at least one ad is ready for display.
     *
     * 1. Resolve the fallback ad unit via [partitionAdUnits] (strategy list first, then publisher id).
     * 2. If no fallback is available, idle and wait on [wakeupUpdates] — this handles the case
     *    where neither a strategy nor a publisher id is available yet.
     * 3. Load the fallback ad unit (without override bid floor) with exponential backoff on failure.
     * 4. Store the loaded ad, signal awaiters, reset backoff.
     * 5. Wait for show / invalidation.
     * 6. Clear loaded ad, loop restarts (new adLoadId set by onAdShown).
     * 7. Back to step 1 for the next ad.
     */
    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        val backoff = BackoffManager()
        val idle = IdleBackoff(backoff)
        while (scope.isActive) {
            try {
                connectivityMonitor.awaitConnected()
                val snapshotLoadId = adLoadIdRef.get()
                // This is captured before the config and publisher id are read, using the same sum
                // that wakeupUpdates combines. A change that lands between here and idle() then
                // differs from this value and ends the idle wait at once.
                val observedWakeupCount = configRepository.strategyUpdates.value + publisherIdUpdates.value
                val strategy = configRepository.strategy
                val adUnits = strategy?.configFor(adFormatType)?.adUnits ?: emptyList()
                val serverRequestId = strategy?.requestId ?: ""
                // Always re-partition from the live config — the strategy may have swapped
                // adUnits (and therefore the elected fallback) since the last iteration.
                val fallback =
                    partitionAdUnits(adUnits, publisherAdUnitIds[adFormatType]).fallback
                if (fallback == null) {
                    idle.idle(
                        logMessage =
                            "No fallback ad unit for $adFormatType " +
                                "(no strategy ad units, no publisher id), waiting",
                        observedWakeupCount = observedWakeupCount,
                    )
                    continue
                }
                idle.exitIdle()
                // The fallback always loads at its plain bidFloor, even when the config sets an
                // override.
                val fallbackToUse = if (fallback.overrideBidFloor != null) {
                    GarsavanLogger.info(
                        TAG,
                        "Skipping overrideBidFloor for fallback ${fallback.adUnitId} — not allowed for fallback loading",
                    )
                    fallback.copy(overrideBidFloor = null)
                } else fallback
                val loadedAd = loadAdUnit(
                    adUnit = fallbackToUse,
                    adFormatType = adFormatType,
                    adLoadId = snapshotLoadId,
                    serverRequestId = serverRequestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                )

                if (loadedAd != null) {
                    // A missing state means stopLoading ran during the load, so the loop ends.
                    val state = formatStates[adFormatType] ?: break
                    state.loadedFallbackAd = loadedAd.ad
                    backoff.reset()
                    onAdLoaded()
                    GarsavanLogger.info(TAG, "Fallback ad loaded for $adFormatType, waiting for show")
                    // Park on the fallback slot only. When onAdShown fires, both continuations
                    // are resumed so the next cycle can begin.
                    awaitAdShownOrInvalidated(loadedAd, state.fallbackShowContinuation)
                    // Drop our reference so the next cycle doesn't return a stale ad.
                    state.loadedFallbackAd = null
                    GarsavanLogger.info(TAG, "Fallback ad shown or invalidated for $adFormatType, restarting cycle")
                } else {
                    val delayMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Fallback load failed for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation from stopLoading is not swallowed by the generic
                // handler below and retried.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                // Unexpected errors share the load backoff, so a repeating failure does not spin.
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    // ---- High CPM loop ----

    /**
     * High CPM loop: runs a full waterfall on each cycle.
     *
     * 1. Partition the config-provided ad units and take the high-CPM pool, sorted by
     *    effective bid floor DESC, together with the format's cooldown seconds (default 20).
     * 2. If no high-CPM ad units exist, idle and wait on [wakeupUpdates].
     * 3. Run waterfall sorted by effective bid floor descending (single pass).
     * 4. Apply cooldown: for ad units in the cooldown group, skip if currently in
     *    cooldown period; record attempts for those not blocked by cooldown.
     *    Non-cooldown ad units are always attempted.
     * 5. A ready high-CPM ad is preferred over the fallback, and **does not consume**
     *    cooldown slots for non-cooldown ad units (attempts are only recorded for
     *    cooldown-group units).
     * 6. If waterfall yields a ready ad: store it and signal awaiters.
     *    Cooldown state is reset.
     * 7. If waterfall fails: back off with exponential backoff and retry the full
     *    waterfall.
     * 8. Back to step 1 for the next full waterfall run.
     */
    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        val backoff = BackoffManager()
        val idle = IdleBackoff(backoff)
        while (scope.isActive) {
            try {
                connectivityMonitor.awaitConnected()
                val snapshotLoadId = adLoadIdRef.get()
                val observedWakeupCount = configRepository.strategyUpdates.value + publisherIdUpdates.value
                val strategy = configRepository.strategy
                val config = strategy?.configFor(adFormatType)
                val adUnits = config?.adUnits ?: emptyList()
                val serverRequestId = strategy?.requestId ?: ""
                val highCpmUnits = partitionAdUnits(
                    adUnits = adUnits,
                    publisherAdUnitId = publisherAdUnitIds[adFormatType],
                ).highCpm
                // Without a format config, cooldown defaults to 20 seconds.
                val cooldownSeconds = config?.cooldownSeconds ?: 20
                if (highCpmUnits.isEmpty()) {
                    idle.idle(
                        logMessage = "No high CPM ad units for $adFormatType, waiting",
                        observedWakeupCount = observedWakeupCount,
                    )
                    continue
                }
                idle.exitIdle()
                val loadedAd = runWaterfall(
                    adUnits = highCpmUnits,
                    cooldownSeconds = cooldownSeconds,
                    adFormatType = adFormatType,
                    adLoadId = snapshotLoadId,
                    serverRequestId = serverRequestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                    trackCooldownSkip = trackCooldownSkip,
                )

                if (loadedAd != null) {
                    val state = formatStates[adFormatType] ?: break
                    state.loadedHighCpmAd = loadedAd.ad
                    backoff.reset()
                    // A successful high-CPM load clears the format's cooldown, so cooldown-group
                    // units become eligible on the next waterfall.
                    cooldownTracker.reset(adFormatType)
                    onAdLoaded()
                    val bidFloorInfo = loadedAd.ad.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${loadedAd.ad.bidFloor}"
                    GarsavanLogger.info(TAG, "High CPM ad loaded for $adFormatType: ${loadedAd.ad.adUnitId} ($bidFloorInfo), waiting for show")
                    // Park on the high CPM slot only.
                    awaitAdShownOrInvalidated(loadedAd, state.highCpmShowContinuation)
                    state.loadedHighCpmAd = null
                    GarsavanLogger.info(TAG, "High CPM ad shown or invalidated for $adFormatType, restarting cycle")
                } else {
                    val delayMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Waterfall exhausted for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    // ---- Wakeup wait with idle guard ----

    /**
     * Suspends until [wakeupUpdates] moves past the observed wake-up count or the
     * [BackoffManager]-driven timeout elapses. Logs only once when entering idle.
     */
    private inner class IdleBackoff(private val backoff: BackoffManager) {
        /**
         * Not synchronized. Each loop owns its own IdleBackoff and uses it from one coroutine.
         */
        private var inIdle = false

        suspend fun idle(logMessage: String, observedWakeupCount: Int) {
            if (!inIdle) {
                GarsavanLogger.info(TAG, logMessage)
                inIdle = true
            }
            // The timeout comes from the shared backoff, so repeated idle rounds wait longer each
            // time. It also bounds the wait, so the loop re-reads config even if no wake-up ever
            // arrives. A timeout returns null and is not an error.
            withTimeoutOrNull(backoff.getNextBackoffMillis()) {
                // wakeupUpdates is built from state flows, so its current sum is delivered first.
                // If the count already moved since it was observed, this returns immediately
                // instead of waiting.
                wakeupUpdates.first { it != observedWakeupCount }
            }
        }

        /**
         * Backoff is reset only on leaving idle. Calling this every iteration therefore does not
         * wipe the delays built up by failed loads.
         */
        fun exitIdle() {
            if (inIdle) {
                backoff.reset()
                inIdle = false
            }
        }
    }

    // ---- Waterfall logic ----

    /**
     * Bundles an ad together with the value of [FullscreenAd.invalidationCount] observed
     * before the ad was returned. Used by [awaitAdShownOrInvalidated] to detect a *change*
     * in invalidation rather than any non-zero value.
     */
    private data class LoadedAd(val ad: FullscreenAd, val invalidationBaseline: Int)

    /**
     * Runs a single waterfall pass through the ad units sorted by effective bid floor descending.
     *
     * Cooldown logic:
     * - Ad units with [AdUnit.inCooldownGroup] == true are subject to cooldown: if the
     *   format is in cooldown, skip them; if not, attempt them (and record the attempt).
     * - Ad units with [AdUnit.inCooldownGroup] == false are always attempted and never
     *   recorded as cooldown attempts.
     *
     * Returns the first ready ad, or null if all ad units fail.
     */
    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        serverRequestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    ): LoadedAd? {
        /*
         * Units are tried in the order given, which the caller sorts by effective bid floor
         * descending.
         */
        for ((index, adUnit) in adUnits.withIndex()) {
            val bidFloorLabel = adUnit.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${adUnit.bidFloor}"
            GarsavanLogger.info(
                TAG,
                "Waterfall step ${index + 1}/${adUnits.size} for $adFormatType: " +
                    "${adUnit.adUnitId} ($bidFloorLabel)",
            )

            // Cooldown gate: only applies to ad units in the cooldown group.
            // Non-cooldown ad units are always attempted and never affect cooldown state.
            if (adUnit.inCooldownGroup) {
                // A skipped unit records no attempt. Only units that actually try to load count
                // toward cooldown.
                if (cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)) {
                    GarsavanLogger.info(TAG, "Skipping ${adUnit.adUnitId} due to cooldown")
                    trackCooldownSkip(adUnit.adUnitId, adFormatType.name, serverRequestId)
                    continue
                }
                // Record the attempt — but only for cooldown-group ad units
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }

            val loadedAd = loadAdUnit(
                adUnit = adUnit,
                adFormatType = adFormatType,
                adLoadId = adLoadId,
                serverRequestId = serverRequestId,
                trackAdSequentialCall = trackAdSequentialCall,
            )
            if (loadedAd != null) {
                return loadedAd
            }
        }
        return null
    }

    /**
     * Loads a single ad unit using the dual-loading pattern:
     * 1. Get or create ad instance via AdInstanceManager
     * 2. If already ready (autoloaded) -> return it
     * 3. Otherwise -> update bid floor, start explicit load
     * 4. Wait for loading to complete
     * 5. If ready -> return; if failed -> null
     */
    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        serverRequestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
    ): LoadedAd? {
        val ad = adInstanceManager.createOrGetAdInstance(
            adUnits = listOf(adUnit),
            adFormatType = adFormatType,
            displayFormat = adFormatType,
            adType = "continuous",
        )?.first() ?: return null
        // The baseline is read before the explicit load. An invalidation counted while loading is
        // above it, so the watcher fires as soon as the loop parks and the loop moves straight on.
        val baseline = ad.invalidationCount.value

        // Already ready from autoload — return immediately
        if (ad.isReady()) {
            // An autoloaded ready ad is returned as is, without applying this unit's bid floors.
            return LoadedAd(ad, baseline)
        }

        // Apply this ad unit's bid floors before loading
        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)

        // Start explicit load and wait for completion
        val loadedAd = adInstanceManager.startLoadingAd(
            adFormatType = adFormatType,
            displayFormat = adFormatType,
            ad = ad,
            isManualCall = false,
            adLoadId = adLoadId,
            serverRequestId = serverRequestId,
            trackAdSequentialCall = trackAdSequentialCall,
        )

        return if (loadedAd != null) LoadedAd(loadedAd, baseline) else null
    }

    /**
     * Parks the loop on its own continuation slot and waits for one of two signals:
     *
     *  - the ad being shown (`resume(Unit)` invoked via [onAdShown]), OR
     *  - invalidation of the supplied [loadedAd] (`invalidationCount` exceeds the
     *    baseline captured at load), because that ad can no longer be shown and the loop
     *    must move on to the next cycle immediately.
     *
     * The invalidation watcher is launched as a sibling coroutine in a child scope. When
     * either branch fires (or when the enclosing scope is cancelled), the sibling is
     * cancelled so no subscriptions leak.
     */
    private suspend fun awaitAdShownOrInvalidated(
        loadedAd: LoadedAd,
        continuationSlot: AtomicReference<CancellableContinuation<Unit>?>,
    ) {
        coroutineScope {
            val invalidationWatcher = launch {
                loadedAd.ad.invalidationCount.first { it > loadedAd.invalidationBaseline }
                // getAndSet(null) lets only one of onAdShown or this watcher take the
                // continuation, so it is never resumed twice. A second resume of the same
                // continuation throws.
                continuationSlot.getAndSet(null)?.resume(Unit)
            }
            suspendCancellableCoroutine<Unit> { continuation ->
                continuationSlot.set(continuation)
                // compareAndSet clears the slot only if it still holds this continuation. A
                // cancelled loop then leaves nothing for onAdShown to resume, and a continuation
                // parked later by a newer cycle is not erased.
                continuation.invokeOnCancellation { continuationSlot.compareAndSet(continuation, null) }
                // A show or an invalidation that came before the slot was set found it empty, so
                // the loop takes its continuation back itself instead of parking on a spent ad.
                if (!loadedAd.ad.isReady() || loadedAd.ad.invalidationCount.value > loadedAd.invalidationBaseline) {
                    continuationSlot.getAndSet(null)?.resume(Unit)
                }
            }
            // The watcher is still suspended in first() when the ad was shown. It must be
            // cancelled here, or coroutineScope would wait for it forever and the loop would never
            // start its next cycle.
            invalidationWatcher.cancel()
        }
    }

}
