/*
 * Editable time slot with an id, defaulting to on 08:00 and off 10:00.
 */
package com.norritix.app

data class TimeSlot(
    var id: String = "",
    var onTime: String = "08:00",
    var offTime: String = "10:00"
)
