package com.garsavan.internal.repository

import com.garsavan.ads.internal.model.AdStrategy
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Holds the current loading strategy in memory and counts the strategies stored so far. */
internal class ConfigRepository {

    companion object {
        private const val TAG = "ConfigRepository"
    }

    /** The latest strategy, null until one arrives. */
    @Volatile var strategy: AdStrategy? = null
        private set

    private val _strategyUpdates = MutableStateFlow(0)

    /** Goes up by one each time [updateStrategy] stores a strategy. */
    val strategyUpdates: StateFlow<Int> = _strategyUpdates.asStateFlow()

    /** Stores [strategy] and wakes whoever watches [strategyUpdates]. */
    fun updateStrategy(strategy: AdStrategy) {
        this.strategy = strategy
        _strategyUpdates.update { it + 1 }
        GarsavanLogger.info(TAG, "Strategy stored for request ${strategy.requestId}")
    }
}
