package com.garsavan.internal.network

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Tracks whether the device is online, as the platform reports it. Connected at start. */
internal class ConnectivityMonitor {

    companion object {
        private const val TAG = "ConnectivityMonitor"
    }

    private val connected = MutableStateFlow(true)

    /** The platform reports a change of connectivity here. */
    fun onConnectivityChanged(isConnected: Boolean) {
        GarsavanLogger.info(TAG, if (isConnected) "Connected" else "Disconnected")
        connected.value = isConnected
    }

    /** Returns at once while connected, otherwise suspends until the connection is back. */
    suspend fun awaitConnected() {
        connected.first { it }
    }
}
