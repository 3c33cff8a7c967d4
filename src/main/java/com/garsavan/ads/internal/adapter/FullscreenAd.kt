package com.garsavan.ads.internal.adapter

import adnetwork.NetworkAd
import adnetwork.StandInAdNetwork
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** One fullscreen ad of one ad unit and format, loaded from the ad network. */
internal class FullscreenAd(
    override val adUnitId: String,
    private val adFormatType: GarsavanAdFormatType,
    private val network: StandInAdNetwork,
) : GarsavanAdInternal {

    companion object {
        private const val TAG = "FullscreenAd"
    }

    @Volatile var bidFloor: Double = 0.0
        private set
    @Volatile var overrideBidFloor: Double? = null
        private set

    /** The network's ad from the last successful load. */
    @Volatile private var networkAd: NetworkAd? = null

    private val _invalidationCount = MutableStateFlow(0)

    /** Goes up by one each time the network invalidates the loaded ad. */
    val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    /** Loaded, and neither shown nor invalidated since. */
    fun isReady(): Boolean = networkAd?.isShowable == true

    /** Asks the network for an ad at the effective floor; [onResult] gets whether it loaded. */
    fun load(onResult: (Boolean) -> Unit) {
        network.load(adUnitId, overrideBidFloor ?: bidFloor, object : StandInAdNetwork.Listener {
            override fun onLoaded(ad: NetworkAd) {
                networkAd = ad
                onResult(true)
            }

            override fun onFailed(reason: String) {
                GarsavanLogger.info(TAG, "Load failed for $adUnitId ($adFormatType): $reason")
                onResult(false)
            }

            override fun onInvalidated(ad: NetworkAd) {
                _invalidationCount.update { it + 1 }
            }
        })
    }

    /** Shows the loaded ad; false when none is ready. It is not ready again until reloaded. */
    fun show(): Boolean = networkAd?.show() == true
}
