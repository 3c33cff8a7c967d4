package com.garsavan.ads.internal.model

import com.garsavan.ads.GarsavanAdFormatType

/** The loading strategy handed to the SDK: the request it answers and a config per format. */
internal data class AdStrategy(
    val requestId: String,
    val formatConfigs: Map<GarsavanAdFormatType, FormatConfig>,
) {
    /** The config of [adFormatType], or null when the strategy has none for it. */
    fun configFor(adFormatType: GarsavanAdFormatType): FormatConfig? = formatConfigs[adFormatType]
}

/** A format's ad units and how long its cooldown group waits after an attempt. */
internal data class FormatConfig(
    val adUnits: List<AdUnit>,
    val cooldownSeconds: Int,
)
