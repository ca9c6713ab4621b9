/*
 * Searches the network for a bulb as soon as the screen opens, and again whenever retry is
 * pressed, showing scan percentages as they arrive. The first bulb reported is stored by IP and
 * device id, announced, and after 1500 ms handed to NameBulbActivity, which replaces this screen.
 * The alreadyNavigated flag is cleared at the start of each scan and set on the first result, so
 * later results from the same scan are ignored. If nothing is found, the screen shows hints and
 * the retry button. All screen changes go through updateUI.
 */
package com.norritix.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class FindBulbActivity : AppCompatActivity() {

    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var tvStep: TextView
    private lateinit var btnRetry: Button
    private lateinit var layoutWifiConfig: LinearLayout
    private lateinit var spinnerHomeWifi: Spinner
    private lateinit var etWifiPassword: EditText
    private lateinit var btnConnect: Button

    private var alreadyNavigated = false
    /**
     * Empty until a bulb is found; these are the values passed to the naming screen.
     */
    private var detectedBulbIP = ""
    private var detectedDeviceId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_bulb)
        initViews()
        findNorriTix()
    }

    private fun initViews() {
        progressBar = findViewById(R.id.progressBar)
        tvStatus = findViewById(R.id.tvStatus)
        tvStep = findViewById(R.id.tvStep)
        btnRetry = findViewById(R.id.btnRetry)
        layoutWifiConfig = findViewById(R.id.layoutWifiConfig)
        spinnerHomeWifi = findViewById(R.id.spinnerHomeWifi)
        etWifiPassword = findViewById(R.id.etWifiPassword)
        btnConnect = findViewById(R.id.btnConnect)
        btnRetry.setOnClickListener {
            alreadyNavigated = false
            findNorriTix()
        }
    }

    private fun findNorriTix() {
        alreadyNavigated = false
        updateUI("Step 1/2", "🔍 Searching for Smart Bulb...", true, false)

        // The scan runs in lifecycleScope, so it is tied to this activity's lifecycle.
        val scanner = NetworkScanner(this)
        lifecycleScope.launch {
            scanner.findBulbByDeviceId("",
                onProgress = { percent ->
                    tvStatus.text = "🔍 Scanning...\n$percent%"
                },
                onFound = { ip, deviceId ->
                    // Only the first reported bulb leads to the naming screen
                    if (!alreadyNavigated) {
                        // The flag is set before the delay, so results arriving during the 1500 ms
                        // wait do not schedule a second navigation.
                        alreadyNavigated = true
                        detectedBulbIP = ip
                        detectedDeviceId = deviceId
                        updateUI("Step 1/2", "✅ Smart Bulb Found!\nIP: $ip\nDevice: $deviceId", false, false)
                        // The Handler runs on the main looper, keeping the found message on screen
                        // for 1500 ms before moving on.
                        val handler = Handler(mainLooper)
                        handler.postDelayed({
                            goToNamingScreen()
                        }, 1500)
                    }
                },
                onNotFound = {
                    updateUI("Step 1/2",
                        "❌ No Smart Bulb found\n\nMake sure:\n• Bulb is powered ON\n• Phone and bulb on SAME WiFi",
                        false, true)
                }
            )
        }
    }

    private fun goToNamingScreen() {
        // The delayed callback can run after the activity has been finished or destroyed, in which
        // case nothing is started.
        if (!isFinishing && !isDestroyed) {
            val intent = Intent(this, NameBulbActivity::class.java)
            intent.putExtra("bulbIP", detectedBulbIP)
            intent.putExtra("deviceId", detectedDeviceId)
            startActivity(intent)
            // Finishing removes this screen, so going back from the naming screen does not return
            // to the scan.
            finish()
        }
    }

    /**
     * step and status set the two texts, and the flags choose whether the progress bar and the
     * retry button are shown.
     */
    private fun updateUI(step: String, status: String, showProgress: Boolean, showRetry: Boolean) {
        tvStep.text = step
        tvStatus.text = status
        progressBar.visibility = if (showProgress) View.VISIBLE else View.GONE
        btnRetry.visibility = if (showRetry) View.VISIBLE else View.GONE
        // Every update hides the WiFi config section, and nothing in this class shows it again.
        layoutWifiConfig.visibility = View.GONE
    }
}
