/*
 * Holds the bulb count, total usage hours, most-used bulb and last-update time.
 */
package com.norritix.app

data class Analytics(
    var totalBulbs: Int = 0,
    var totalUsageHours: Float = 0f,
    var mostUsedBulb: String = "",
    var lastUpdated: Long = 0L
)
