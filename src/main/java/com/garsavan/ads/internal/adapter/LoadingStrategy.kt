package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal

/** How the SDK keeps fullscreen ads loaded per format and hands them out to be shown. */
internal interface LoadingStrategy {
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    )

    fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean

    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?

    /** Returns a ready ad, suspending until one is loaded. */
    suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd

    fun onAdShown(adFormatType: GarsavanAdFormatType)

    fun stopLoading(adFormatType: GarsavanAdFormatType)

    fun stopAll()
}
