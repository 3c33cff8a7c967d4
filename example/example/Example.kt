package example

import adnetwork.StandInAdNetwork
import com.garsavan.ads.GarsavanAdFormatType.INTERSTITIAL
import com.garsavan.ads.internal.adapter.AdInstanceManager
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.model.AdStrategy
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.FormatConfig
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** Does the SDK caller's part: keeps interstitials loaded, shows one, and takes the next. */
fun main() = runBlocking {
    val network = StandInAdNetwork()
    // The highest unit has no fill, so the waterfall falls through it.
    network.setNoFill("interstitial-high-1", true)
    val configRepository = ConfigRepository()
    configRepository.updateStrategy(
        AdStrategy(
            requestId = "request-1",
            formatConfigs = mapOf(
                INTERSTITIAL to FormatConfig(
                    adUnits = listOf(
                        AdUnit("interstitial-high-1", bidFloor = 9.0, inCooldownGroup = true),
                        AdUnit("interstitial-high-2", bidFloor = 6.0, overrideBidFloor = 7.0, inCooldownGroup = true),
                        AdUnit("interstitial-mid", bidFloor = 4.0),
                        AdUnit("interstitial-fallback", isFallback = true, bidFloor = 0.5),
                    ),
                    cooldownSeconds = 20,
                ),
            ),
        ),
    )
    // The strategy's own scope, on this thread's event loop so that the output keeps one order.
    val scope = CoroutineScope(coroutineContext[ContinuationInterceptor]!! + SupervisorJob())
    val strategy = ContinuousLoadingStrategy(scope, AdInstanceManager(network), configRepository, ConnectivityMonitor())

    strategy.startLoading(
        INTERSTITIAL,
        "publisher-interstitial",
        trackAdSequentialCall = { ad, format, isManualCall, adLoadId ->
            println("trackAdSequentialCall(${ad.adUnitId}, $format, $isManualCall, $adLoadId)")
        },
        trackCooldownSkip = { adUnitId, format, requestId -> println("trackCooldownSkip($adUnitId, $format, $requestId)") },
    )
    val ad = strategy.awaitLoadedAd(INTERSTITIAL)
    println("Ad returned: ${ad.adUnitId}")
    println("Shown: ${ad.show()}")
    strategy.onAdShown(INTERSTITIAL)
    delay(100) // the ad is on screen while the loops load the next one
    println("Next ad: ${strategy.awaitLoadedAd(INTERSTITIAL).adUnitId}")
    strategy.stopAll()
    scope.cancel()
}
