@file:OptIn(ExperimentalCoroutinesApi::class)

package com.garsavan.ads.internal.adapter

import adnetwork.StandInAdNetwork
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdFormatType.INTERSTITIAL
import com.garsavan.ads.GarsavanAdFormatType.REWARDED
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy.Companion.electFallback
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy.Companion.partitionAdUnits
import com.garsavan.ads.internal.model.AdStrategy
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.FormatConfig
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The jobs of ContinuousLoadingStrategy, joined as the example joins it, in virtual time. */
class ContinuousLoadingStrategyTest {

    private data class LoadCall(val adUnitId: String, val adLoadId: String, val atMillis: Long)

    private val network = StandInAdNetwork()
    private val configRepository = ConfigRepository()
    private val connectivityMonitor = ConnectivityMonitor()
    private val loadCalls = mutableListOf<LoadCall>()
    private val cooldownSkips = mutableListOf<List<String>>()

    private val fallback = AdUnit("fallback", isFallback = true, bidFloor = 1.0, overrideBidFloor = 3.0)

    private fun storeStrategy(vararg adUnits: AdUnit) = configRepository.updateStrategy(
        AdStrategy("request-1", mapOf(INTERSTITIAL to FormatConfig(adUnits.toList(), cooldownSeconds = 20))),
    )

    private fun TestScope.newStrategy() =
        ContinuousLoadingStrategy(backgroundScope, AdInstanceManager(network), configRepository, connectivityMonitor)

    private fun TestScope.start(strategy: ContinuousLoadingStrategy, publisherId: String?, format: GarsavanAdFormatType = INTERSTITIAL) =
        strategy.startLoading(
            format,
            publisherId,
            { ad, _, _, adLoadId -> loadCalls += LoadCall(ad.adUnitId, adLoadId, testScheduler.currentTime) },
            { adUnitId, formatName, requestId -> cooldownSkips += listOf(adUnitId, formatName, requestId) },
        )

    private fun TestScope.showAndRelease(strategy: ContinuousLoadingStrategy) {
        assertTrue(strategy.getLoadedAd(INTERSTITIAL)!!.show())
        strategy.onAdShown(INTERSTITIAL)
        runCurrent()
    }

    private fun loadedUnits() = loadCalls.map { it.adUnitId }

    @Test
    fun `the fallback loop loads the elected unit at its plain floor and parks it`() = runTest {
        storeStrategy(fallback)
        val strategy = newStrategy()
        start(strategy, "publisher")
        runCurrent()

        assertTrue(strategy.hasLoadedAd(INTERSTITIAL))
        val ad = strategy.getLoadedAd(INTERSTITIAL)!!
        assertEquals("fallback", ad.adUnitId)
        assertEquals(1.0, ad.bidFloor)
        assertNull(ad.overrideBidFloor)
        assertEquals(listOf("fallback"), loadedUnits())
    }

    @Test
    fun `a second start keeps the loops, stores a non-blank publisher id and ignores a blank one`() = runTest {
        val strategy = newStrategy()
        start(strategy, "publisher-1")
        runCurrent()
        start(strategy, " ")
        showAndRelease(strategy)
        start(strategy, "publisher-2")
        showAndRelease(strategy)

        assertEquals(listOf("publisher-1", "publisher-1", "publisher-2"), loadedUnits())
    }

    @Test
    fun `the waterfall goes by effective floor, falls through, skips the cooldown group and clears it on success`() = runTest {
        network.setNoFill("no-fill", true)
        storeStrategy(
            fallback,
            AdUnit("mid", bidFloor = 7.0),
            AdUnit("no-fill", bidFloor = 9.0, inCooldownGroup = true),
            AdUnit("cooling", bidFloor = 5.0, overrideBidFloor = 8.0, inCooldownGroup = true),
        )
        val strategy = newStrategy()
        start(strategy, null)
        runCurrent()

        assertEquals(listOf("fallback", "no-fill", "mid"), loadedUnits())
        assertEquals(listOf(listOf("cooling", "INTERSTITIAL", "request-1")), cooldownSkips)
        assertEquals("mid", strategy.getLoadedAd(INTERSTITIAL)!!.adUnitId)

        // The success cleared the cooldown, so the next waterfall attempts "no-fill" again.
        showAndRelease(strategy)
        assertEquals(listOf("fallback", "no-fill", "mid", "no-fill", "mid"), loadedUnits())
        assertEquals(listOf("cooling", "cooling"), cooldownSkips.map { it[0] })
    }

    @Test
    fun `election takes the cheapest flagged unit, else the cheapest, and pools the rest descending`() {
        val cheap = AdUnit("cheap", bidFloor = 1.0)
        val flagged = AdUnit("flagged", isFallback = true, bidFloor = 2.0)
        val overridden = AdUnit("overridden", bidFloor = 0.5, overrideBidFloor = 5.0)
        val high = AdUnit("high", bidFloor = 4.0)

        val withFlag = partitionAdUnits(listOf(cheap, high, flagged, overridden), "publisher")
        assertEquals(flagged, withFlag.fallback)
        assertEquals(listOf(overridden, high, cheap), withFlag.highCpm)

        val withoutFlag = partitionAdUnits(listOf(high, overridden, cheap), null)
        assertEquals(cheap.copy(isFallback = true), withoutFlag.fallback)
        assertEquals(listOf(overridden, high), withoutFlag.highCpm)

        val synthesized = partitionAdUnits(emptyList(), "publisher")
        assertEquals(AdUnit("publisher", isFallback = true), synthesized.fallback)
        assertEquals(emptyList<AdUnit>(), synthesized.highCpm)
        assertNull(electFallback(emptyList(), null))
    }

    @Test
    fun `awaitLoadedAd suspends until a loop loads, and fails for a format never started`() = runTest {
        network.setNoFill("fallback", true)
        storeStrategy(fallback)
        val strategy = newStrategy()
        assertEquals(
            "Loading not started for INTERSTITIAL",
            runCatching { strategy.awaitLoadedAd(INTERSTITIAL) }.exceptionOrNull()?.message,
        )
        start(strategy, null)
        val awaited = async { strategy.awaitLoadedAd(INTERSTITIAL) }
        runCurrent()
        assertFalse(awaited.isCompleted)

        network.setNoFill("fallback", false)
        assertEquals("fallback", awaited.await().adUnitId)
    }

    @Test
    fun `a shown ad is loaded anew under a new load id, a ready one is kept, an invalidated one is reloaded`() = runTest {
        storeStrategy(fallback, AdUnit("high", bidFloor = 5.0))
        val strategy = newStrategy()
        start(strategy, null)
        runCurrent()
        val firstLoadId = loadCalls.single { it.adUnitId == "high" }.adLoadId

        showAndRelease(strategy)
        assertEquals(listOf("fallback", "high", "high"), loadedUnits())
        val newLoadId = loadCalls.last().adLoadId
        assertNotEquals(firstLoadId, newLoadId)

        network.invalidate("fallback")
        runCurrent()
        assertEquals(LoadCall("fallback", newLoadId, 0), loadCalls.last())
        assertEquals(4, loadCalls.size)
    }

    @Test
    fun `an ad that a waiting caller shows before its loop parks is loaded anew`() = runTest {
        storeStrategy(fallback)
        val strategy = newStrategy()
        start(strategy, null)
        // Resumed in place by the load signal, so it shows the ad before the loop parks.
        launch(UnconfinedTestDispatcher(testScheduler)) {
            assertTrue(strategy.awaitLoadedAd(INTERSTITIAL).show())
            strategy.onAdShown(INTERSTITIAL)
        }
        runCurrent()

        assertEquals(listOf("fallback", "fallback"), loadedUnits())
        assertTrue(strategy.hasLoadedAd(INTERSTITIAL))
    }

    @Test
    fun `stopping cancels the loops and forgets the parked ads`() = runTest {
        storeStrategy(fallback)
        val strategy = newStrategy()
        start(strategy, null)
        start(strategy, "rewarded-publisher", REWARDED)
        runCurrent()

        strategy.stopLoading(REWARDED)
        assertFalse(strategy.hasLoadedAd(REWARDED))
        assertTrue(runCatching { strategy.awaitLoadedAd(REWARDED) }.isFailure)
        assertTrue(strategy.hasLoadedAd(INTERSTITIAL))

        start(strategy, null, REWARDED)
        runCurrent()
        strategy.stopAll()
        assertFalse(strategy.hasLoadedAd(INTERSTITIAL))
        assertFalse(strategy.hasLoadedAd(REWARDED))
        network.invalidate("fallback")
        runCurrent()
        assertEquals(listOf("fallback", "rewarded-publisher"), loadedUnits())
    }

    @Test
    fun `the loops wait while offline, and idle ones wake at once for a publisher id or a strategy`() = runTest {
        connectivityMonitor.onConnectivityChanged(false)
        storeStrategy(fallback)
        val strategy = newStrategy()
        start(strategy, null)
        start(strategy, null, REWARDED)
        advanceTimeBy(600_000)
        assertEquals(emptyList<String>(), loadedUnits())

        connectivityMonitor.onConnectivityChanged(true)
        runCurrent()
        start(strategy, "rewarded-publisher", REWARDED)
        runCurrent()
        advanceTimeBy(100)
        storeStrategy(fallback, AdUnit("high", bidFloor = 5.0))
        runCurrent()
        assertEquals(
            listOf("fallback" to 600_000L, "rewarded-publisher" to 600_000L, "high" to 600_100L),
            loadCalls.map { it.adUnitId to it.atMillis },
        )
    }

    @Test
    fun `a failed load is retried after a growing backoff that a success resets`() = runTest {
        network.setNoFill("fallback", true)
        storeStrategy(fallback)
        val strategy = newStrategy()
        start(strategy, null)
        advanceTimeBy(3_001)
        network.setNoFill("fallback", false)
        advanceTimeBy(4_000)
        assertTrue(strategy.hasLoadedAd(INTERSTITIAL))

        network.setNoFill("fallback", true)
        network.invalidate("fallback")
        advanceTimeBy(1_001)
        assertEquals(listOf(0L, 1_000L, 3_000L, 7_000L, 7_001L, 8_001L), loadCalls.map { it.atMillis })
    }
}
