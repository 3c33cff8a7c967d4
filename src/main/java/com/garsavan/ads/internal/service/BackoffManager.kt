package com.garsavan.ads.internal.service

/**
 * Exponential backoff: the first delay is [INITIAL_BACKOFF_MILLIS], each next one doubles, up
 * to [MAX_BACKOFF_MILLIS]. Not synchronized: each loop owns its own.
 */
internal class BackoffManager {

    companion object {
        private const val INITIAL_BACKOFF_MILLIS = 1_000L
        private const val MAX_BACKOFF_MILLIS = 60_000L
    }

    private var nextBackoffMillis = INITIAL_BACKOFF_MILLIS

    fun getNextBackoffMillis(): Long {
        val backoffMillis = nextBackoffMillis
        nextBackoffMillis = minOf(backoffMillis * 2, MAX_BACKOFF_MILLIS)
        return backoffMillis
    }

    /** Starts over from the first delay. */
    fun reset() {
        nextBackoffMillis = INITIAL_BACKOFF_MILLIS
    }
}
