package com.norritix.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.norritix.standin.StandInBulb
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val uid = signInNewUser()
    private val bulbs = bulbsOf(uid)

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitUntil { true } }

    private fun MainActivity.rows() = rows(findViewById<RecyclerView>(R.id.rvBulbs))

    private fun MainActivity.count() = findViewById<View>(android.R.id.content).text(R.id.tvBulbCount)

    private fun MainActivity.noData() = findViewById<View>(R.id.layoutNoData).visibility

    private fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun clickPositive() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { true }
    }

    @Test
    fun listFollowsTheDatabaseLive() {
        bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.9"))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().also { waitUntil { true } }
        val main = screen.get()
        assertEquals("1 Bulbs", main.count())
        assertEquals(View.GONE, main.noData())

        bulbs.child("b2").setValue(Bulb("b2", "Fan", "127.0.0.10", isOnline = false))
        waitUntil { main.rows().size == 2 }
        assertEquals("2 Bulbs", main.count())
        assertEquals(listOf("IP: 127.0.0.9", "IP: 127.0.0.10"), main.rows().map { it.text(R.id.tvBulbIP) })
        assertEquals("⚫ OFFLINE", main.rows()[1].text(R.id.tvBulbStatus))
        assertFalse(main.rows()[1].findViewById<View>(R.id.btnOn).isEnabled)
        assertTrue(main.rows()[1].findViewById<View>(R.id.btnDelete).isEnabled)

        bulbs.child("b1").updateChildren(mapOf("name" to "Desk", "on" to true))
        waitUntil { main.rows()[0].text(R.id.tvBulbName) == "Desk" }
        assertEquals("\uD83D\uDFE2 ON", main.rows()[0].text(R.id.tvBulbStatus))

        bulbs.child("b1").removeValue()
        bulbs.child("b2").removeValue()
        waitUntil { main.rows().isEmpty() }
        assertEquals("0 Bulbs", main.count())
        assertEquals(View.VISIBLE, main.noData())

        // A closed screen stops listening.
        screen.pause().stop().destroy()
        bulbs.child("b3").setValue(Bulb("b3", "Desk", "127.0.0.11"))
        waitUntil { true }
        assertEquals(0, main.findViewById<RecyclerView>(R.id.rvBulbs).adapter!!.itemCount)
    }

    @Test
    fun physicalSwitchMessageIsShownAndReset() {
        bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.9", isOn = true))
        launch()
        bulbs.child("b1").child("message").setValue("turn_on_physical_switch")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Turn on physical switch first!" }
        waitUntil { read(bulbs.child("b1/message"), String::class.java) == "" }
        assertEquals(false, read(bulbs.child("b1/on"), Boolean::class.java))
    }

    @Test
    fun asksForNotificationsThenExactAlarms() {
        val main = launch()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(main.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("⏰ Alarm Permission", shadowOf(latestDialog()).title)
    }

    @Test
    fun onAndOffReachTheBulbAndTheDatabase() {
        StandInBulb("127.0.0.21", 80, "NX-21").use { device ->
            bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.21"))
            val main = launch()
            main.rows()[0].findViewById<View>(R.id.btnOn).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Lamp ON" }
            assertTrue(device.isOn)
            assertEquals(true, read(bulbs.child("b1/on"), Boolean::class.java))
            assertTrue(read(bulbs.child("b1/lastUsed"), Long::class.java)!! > 0)
            waitUntil { main.rows()[0].text(R.id.tvBulbStatus) == "\uD83D\uDFE2 ON" }

            main.rows()[0].findViewById<View>(R.id.btnOff).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "Lamp OFF" }
            assertFalse(device.isOn)
            waitUntil { main.rows()[0].text(R.id.tvBulbStatus) == "\uD83D\uDD34 OFF" }
        }
    }

    @Test
    fun bulbThatDoesNotAnswerShowsOffline() {
        bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.22"))
        val main = launch()
        main.rows()[0].findViewById<View>(R.id.btnOn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Cannot connect to Lamp" }
        assertEquals("⚫ OFFLINE", main.rows()[0].text(R.id.tvBulbStatus))
        assertEquals(false, read(bulbs.child("b1/on"), Boolean::class.java))
    }

    @Test
    fun deleteAfterConfirmRemovesTheBulb() {
        bulbs.child("b1").setValue(Bulb("b1", "Lamp", "127.0.0.9"))
        val main = launch()
        main.rows()[0].findViewById<View>(R.id.btnDelete).performClick()
        assertEquals("Remove Lamp?", shadowOf(latestDialog()).message)
        clickPositive()
        waitUntil { main.rows().isEmpty() }
        assertNull(read(bulbs.child("b1"), Bulb::class.java))
        assertEquals("Lamp removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareShowsAndCopiesTheUserId() {
        val main = launch()
        shadowOf(main).clickMenuItem(R.id.menu_share)
        shadowOf(latestDialog()).clickOnItem(0)
        waitUntil { true }
        assertTrue(shadowOf(latestDialog()).message.endsWith(uid))
        clickPositive()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(uid, clipboard.primaryClip!!.getItemAt(0).text)
    }

    private fun importFamily(main: MainActivity, familyId: String) {
        shadowOf(main).clickMenuItem(R.id.menu_share)
        shadowOf(latestDialog()).clickOnItem(1)
        waitUntil { true }
        (shadowOf(latestDialog()).view as EditText).setText(familyId)
        clickPositive()
    }

    @Test
    fun importCopiesFamilyBulbsExceptKnownIps() {
        val family = bulbsOf("family-$uid")
        family.child("f1").setValue(Bulb("f1", "Hall", "127.0.0.31"))
        family.child("f2").setValue(Bulb("f2", "Porch", "127.0.0.32"))
        bulbs.child("b1").setValue(Bulb("b1", "My hall", "127.0.0.31"))
        val main = launch()

        importFamily(main, "  ")
        assertEquals("Please enter User ID!", ShadowToast.getTextOfLatestToast())
        importFamily(main, "family.$uid")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed: "))

        importFamily(main, "family-$uid")
        waitUntil { main.rows().size == 2 }
        val mine = bulbs.get().result.children.map { it.getValue(Bulb::class.java)!! }
        assertEquals(listOf("My hall", "Porch"), mine.map { it.name }.sorted())
        assertEquals(bulbs.get().result.children.map { it.key }, mine.map { it.id })
    }

    @Test
    fun menuOpensHelpAndAnalytics() {
        val main = launch()
        shadowOf(main).clickMenuItem(R.id.menu_help)
        assertTrue(shadowOf(latestDialog()).message.toString().startsWith("Troubleshooting:"))
        shadowOf(main).clickMenuItem(R.id.menu_analytics)
        assertEquals(AnalyticsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
