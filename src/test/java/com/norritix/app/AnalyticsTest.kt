package com.norritix.app

import android.view.View
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private fun daysAgo(days: Int): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)

    @Test
    fun listsCompleteSessionsInRangeNewestFirst() {
        val uid = signInNewUser()
        val bulbs = bulbsOf(uid)
        bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.9"))
        bulbs.child("b2").setValue(Bulb("b2", "Fan", "127.0.0.10"))
        fun session(key: String, date: String, status: String, onTime: Long, duration: Int) =
            bulbs.child("b1/history/$key").setValue(mapOf("date" to date, "status" to status, "onTime" to onTime,
                "offTime" to onTime + duration, "duration" to duration))
        session("s1", daysAgo(0), "complete", 1_000, 3725)
        session("s2", daysAgo(0), "complete", 2_000, 45)
        session("s3", daysAgo(0), "running", 3_000, 600)
        session("s4", daysAgo(3), "complete", 500, 100)
        session("s5", daysAgo(8), "complete", 400, 100)

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_analytics)
        val activity = Robolectric.buildActivity(AnalyticsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { true }
        val screen = activity.findViewById<View>(android.R.id.content)
        val sessions = activity.findViewById<RecyclerView>(R.id.rvSessions)
        assertEquals(listOf("⏱️ 45s", "⏱️ 1h 2m"), rows(sessions).map { it.text(R.id.tvDuration) })
        assertEquals("1h 2m", screen.text(R.id.tvTotalTime))
        assertEquals("2", screen.text(R.id.tvSessions))

        activity.findViewById<View>(R.id.btnWeek).performClick()
        waitUntil { true }
        assertEquals(listOf("⏱️ 45s", "⏱️ 1h 2m", "⏱️ 1m 40s"), rows(sessions).map { it.text(R.id.tvDuration) })
        assertEquals("1h 4m", screen.text(R.id.tvTotalTime))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvNoData).visibility)

        activity.findViewById<Spinner>(R.id.spinnerBulb).setSelection(1)
        waitUntil { true }
        assertEquals(0, rows(sessions).size)
        assertEquals("0h 0m", screen.text(R.id.tvTotalTime))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvNoData).visibility)
    }
}
