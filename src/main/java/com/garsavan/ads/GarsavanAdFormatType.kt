package com.garsavan.ads

/** The fullscreen ad formats that the SDK keeps loaded. */
enum class GarsavanAdFormatType {
    INTERSTITIAL,
    REWARDED,
}
