package com.garsavan.ads.internal.adapter

import adnetwork.StandInAdNetwork
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.util.GarsavanLogger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Creates the SDK's ad instances, one per ad unit and format, and loads them from [network]. */
internal class AdInstanceManager(private val network: StandInAdNetwork) {

    companion object {
        private const val TAG = "AdInstanceManager"
    }

    private val adInstances = ConcurrentHashMap<Pair<String, GarsavanAdFormatType>, FullscreenAd>()

    fun newAdLoadId(): String = UUID.randomUUID().toString()

    /**
     * One ad instance per unit of [adUnits], the same instance again for a unit and format seen
     * before; null for an empty list.
     */
    fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        displayFormat: GarsavanAdFormatType,
        adType: String,
    ): List<FullscreenAd>? {
        if (adUnits.isEmpty()) return null
        return adUnits.map { adUnit ->
            adInstances.getOrPut(adUnit.adUnitId to adFormatType) {
                GarsavanLogger.info(TAG, "Created $adType ad instance for ${adUnit.adUnitId} ($displayFormat)")
                FullscreenAd(adUnit.adUnitId, adFormatType, network)
            }
        }
    }

    /**
     * Tracks the call, loads [ad] and suspends until the network answers. Returns the ad once it
     * is ready, null when the load failed.
     */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        displayFormat: GarsavanAdFormatType,
        ad: FullscreenAd,
        isManualCall: Boolean,
        adLoadId: String,
        serverRequestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
    ): FullscreenAd? {
        trackAdSequentialCall(ad, displayFormat, isManualCall, adLoadId)
        GarsavanLogger.info(TAG, "Loading ${ad.adUnitId} for $adFormatType (load id $adLoadId, request $serverRequestId)")
        val loaded = suspendCancellableCoroutine { continuation -> ad.load { continuation.resume(it) } }
        return ad.takeIf { loaded && it.isReady() }
    }
}
