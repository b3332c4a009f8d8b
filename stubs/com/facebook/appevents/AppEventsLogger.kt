/*
 * Stand-in for Meta's app events logger, which no reachable registry serves: keeps each logged
 * event in `events` (a null value for a simple event) and prints one line for it.
 */
package com.facebook.appevents

import android.os.Bundle

class AppEventsLogger {
    val events = mutableListOf<Triple<String, Double?, Bundle?>>()

    fun logEvent(name: String, valueToSum: Double, params: Bundle?) {
        events += Triple(name, valueToSum, params)
        println("[AppEventsLogger] $name $valueToSum $params")
    }

    fun logEvent(name: String, params: Bundle?) {
        events += Triple(name, null, params)
        println("[AppEventsLogger] $name $params")
    }
}
