/*
 * Holds a schedule's enabled flag, on/off time strings and per-key day schedules.
 */
package com.norritix.app

data class Schedule(
    var enabled: Boolean = false,
    var onTime: String = "",
    var offTime: String = "",
    var weekSchedule: Map<String, DaySchedule> = emptyMap()
)
