/*
 * Holds one bulb's state as stored under a user in the realtime database and read back with
 * getValue.
 */
package com.norritix.app

import com.google.firebase.database.PropertyName

/**
 * A default on every field lets Firebase build a Bulb with no arguments.
 */
data class Bulb(
    var id: String = "",
    var name: String = "",
    var ipAddress: String = "",
    var deviceId: String = "",
    @get:PropertyName("on") @set:PropertyName("on")
    var isOn: Boolean = false,

    @get:PropertyName("online") @set:PropertyName("online")
    var isOnline: Boolean = true,
    var command: String = "none",
    var schedule: Schedule? = null,
    var totalOnTime: Long = 0,
    var lastUsed: Long = 0,
    var lastResetDate: Long = 0
)
