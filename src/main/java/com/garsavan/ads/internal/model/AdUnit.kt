package com.garsavan.ads.internal.model

/**
 * One ad unit of a format's config.
 *
 * @property isFallback flags the unit the fallback loop should keep loaded.
 * @property overrideBidFloor wins over [bidFloor] when set.
 * @property inCooldownGroup units of the cooldown group are skipped while their format is in cooldown.
 */
internal data class AdUnit(
    val adUnitId: String,
    val isFallback: Boolean = false,
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val inCooldownGroup: Boolean = false,
)
