/*
 * Stand-in for Firebase Analytics, which no reachable registry serves: keeps each logged event in
 * `events` and prints one line for it.
 */
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics {
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        events += name to params
        println("[FirebaseAnalytics] $name $params")
    }
}
