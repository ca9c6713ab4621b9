/*
 * Immutable session record whose on/off times SessionAdapter reads as epoch seconds.
 */
package com.norritix.app

data class Session(
    val key: String,
    val onTime: Long,
    val offTime: Long,
    val duration: Int,
    val date: String,
    val status: String
)
