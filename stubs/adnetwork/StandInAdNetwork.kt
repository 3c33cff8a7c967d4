/*
 * STAND-IN: the ad network behind the SDK is an ad service and is not rebuilt here. This plain
 * replacement answers every load at once: it fills it, unless its caller marked the ad unit as
 * having no fill, and it invalidates a loaded ad only when its caller asks.
 */
package adnetwork

import java.util.concurrent.ConcurrentHashMap

class StandInAdNetwork {

    /** How the network answers one load. */
    interface Listener {
        fun onLoaded(ad: NetworkAd)
        fun onFailed(reason: String)
        fun onInvalidated(ad: NetworkAd)
    }

    private val noFillAdUnitIds = ConcurrentHashMap.newKeySet<String>()
    private val loadedAds = ConcurrentHashMap<String, Pair<NetworkAd, Listener>>()

    /** Loads for [adUnitId] fail while [noFill] is set. */
    fun setNoFill(adUnitId: String, noFill: Boolean) {
        if (noFill) noFillAdUnitIds.add(adUnitId) else noFillAdUnitIds.remove(adUnitId)
    }

    fun load(adUnitId: String, bidFloor: Double, listener: Listener) {
        if (adUnitId in noFillAdUnitIds) {
            listener.onFailed("no fill for $adUnitId at floor $bidFloor")
            return
        }
        val ad = NetworkAd()
        loadedAds[adUnitId] = ad to listener
        listener.onLoaded(ad)
    }

    /** Invalidates the ad last loaded for [adUnitId], if any. */
    fun invalidate(adUnitId: String) {
        val (ad, listener) = loadedAds.remove(adUnitId) ?: return
        ad.invalidated = true
        listener.onInvalidated(ad)
    }
}

/** A loaded ad: it can be shown once, unless it was invalidated first. */
class NetworkAd internal constructor() {
    @Volatile internal var invalidated = false
    @Volatile private var shown = false

    val isShowable: Boolean get() = !shown && !invalidated

    fun show(): Boolean {
        if (!isShowable) return false
        shown = true
        return true
    }
}
