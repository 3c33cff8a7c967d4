package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Per-format cooldown of the cooldown-group ad units: a format is in cooldown while fewer than
 * the configured seconds have passed since its last cooldown-group attempt. In memory only.
 */
internal class CooldownTracker {

    /** When each format last attempted a cooldown-group unit, in [System.nanoTime]. */
    private val lastAttemptNanos = ConcurrentHashMap<GarsavanAdFormatType, Long>()

    fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
        lastAttemptNanos[adFormatType] = System.nanoTime()
    }

    fun isInCooldown(adFormatType: GarsavanAdFormatType, cooldownSeconds: Int): Boolean {
        val lastAttempt = lastAttemptNanos[adFormatType] ?: return false
        return System.nanoTime() - lastAttempt < TimeUnit.SECONDS.toNanos(cooldownSeconds.toLong())
    }

    fun reset(adFormatType: GarsavanAdFormatType) {
        lastAttemptNanos.remove(adFormatType)
    }
}
