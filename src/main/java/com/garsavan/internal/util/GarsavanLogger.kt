package com.garsavan.internal.util

/** The SDK's log: one line per message, tagged, info to stdout and errors to stderr. */
internal object GarsavanLogger {
    fun info(tag: String, message: String) {
        println("I/$tag: $message")
    }

    fun error(tag: String, message: String, throwable: Throwable) {
        System.err.println("E/$tag: $message ($throwable)")
    }
}
