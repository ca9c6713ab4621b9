/*
 * Holds one day's enabled flag and time slots, defaulting to off and empty.
 */
package com.norritix.app

data class DaySchedule(
    var enabled: Boolean = false,
    var timeSlots: List<TimeSlot> = listOf()
)
