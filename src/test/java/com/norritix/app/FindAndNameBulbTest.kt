package com.norritix.app

import android.content.Context
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.norritix.standin.StandInBulb
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FindAndNameBulbTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /** The Wi-Fi DHCP address that sets the subnet the scan probes; here always on loopback. */
    private fun onSubnet(third: Int) {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { ipAddress = 127 or (third shl 16) or (5 shl 24) })
    }

    private fun startFinding(): FindBulbActivity {
        signInNewUser()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnFindBulb).performClick()
        return Robolectric.buildActivity(FindBulbActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun findsTheBulbAndOpensNaming() {
        onSubnet(0)
        StandInBulb("127.0.0.77", 80, "NX-77").use {
            val find = startFinding()
            // The launcher's permission request is started too; the naming screen is the one with a component.
            var started: Intent? = null
            waitUntil(Duration.ofMillis(100)) {
                started = shadowOf(find).nextStartedActivity?.takeIf { it.component != null } ?: started
                started != null
            }
            val next = started!!
            assertEquals(NameBulbActivity::class.java.name, next.component!!.className)
            assertEquals("127.0.0.77", next.getStringExtra("bulbIP"))
            assertEquals("NX-77", next.getStringExtra("deviceId"))
            assertTrue(find.isFinishing)
        }
    }

    @Test
    fun noBulbShowsRetry() {
        onSubnet(3)
        val find = startFinding()
        waitUntil { find.findViewById<View>(R.id.btnRetry).visibility == View.VISIBLE }
        assertTrue(find.findViewById<View>(android.R.id.content).text(R.id.tvStatus).startsWith("❌ No Smart Bulb found"))
        assertEquals(View.GONE, find.findViewById<View>(R.id.progressBar).visibility)
    }

    private fun save(ip: String, deviceId: String, nameButton: Int): NameBulbActivity {
        val intent = Intent(context, NameBulbActivity::class.java).putExtra("bulbIP", ip).putExtra("deviceId", deviceId)
        val activity = Robolectric.buildActivity(NameBulbActivity::class.java, intent).setup().get()
        activity.findViewById<View>(nameButton).performClick()
        activity.findViewById<View>(R.id.btnSave).performClick()
        waitUntil { true }
        return activity
    }

    @Test
    fun saveCreatesThenRenamesBySameDeviceOrIp() {
        val bulbs = bulbsOf(signInNewUser())
        val created = save("127.0.0.40", "NX-40", R.id.btnKitchen)
        assertTrue(created.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(created).nextStartedActivity.component!!.className)
        val key = bulbs.get().result.children.single().key!!
        val bulb = read(bulbs.child(key), Bulb::class.java)!!
        assertEquals(Bulb(key, "Kitchen", "127.0.0.40", "NX-40", false, true, lastResetDate = bulb.lastResetDate), bulb)
        assertTrue(bulb.lastResetDate > 0)

        save("127.0.0.41", "NX-40", R.id.btnBedroom)
        assertEquals("Bedroom", read(bulbs.child("$key/name"), String::class.java))
        assertEquals("127.0.0.41", read(bulbs.child("$key/ipAddress"), String::class.java))
        save("127.0.0.41", "", R.id.btnLivingRoom)
        assertEquals("Living Room", read(bulbs.child("$key/name"), String::class.java))
        save("127.0.0.42", "NX-42", R.id.btnBathroom)
        assertEquals(listOf("Living Room", "Bathroom"), bulbs.get().result.children.map { it.child("name").getValue(String::class.java) })
    }

    @Test
    fun emptyNameOrNobodySignedInIsRefused() {
        signInNewUser()
        val intent = Intent(context, NameBulbActivity::class.java).putExtra("bulbIP", "127.0.0.40")
        val activity = Robolectric.buildActivity(NameBulbActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.etBulbName).setText("   ")
        activity.findViewById<View>(R.id.btnSave).performClick()
        assertEquals("Please enter a name!", ShadowToast.getTextOfLatestToast())

        FirebaseAuth.getInstance().signOut()
        val signedOut = save("127.0.0.40", "", R.id.btnKitchen)
        assertEquals("Not logged in!", ShadowToast.getTextOfLatestToast())
        assertFalse(signedOut.isFinishing)
    }
}
