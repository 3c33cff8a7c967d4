package com.garsavan.ads

/** The SDK's internal view of an ad, as handed to its tracking calls. */
internal interface GarsavanAdInternal {
    val adUnitId: String
}
