/*
 * Lets the user name a bulb and saves it under the signed-in user's bulbs in Firebase Realtime
 * Database. The bulb's IP and device id come from the launching intent. onCreate must call
 * initViews before setupButtons, because the second one uses the views that the first one binds.
 * Save runs saveBulb, which reads the user's bulbs once. It then either renames a matching bulb or
 * hands off to createNewBulb. Both paths go to goToMain when the write succeeds.
 */
package com.norritix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class NameBulbActivity : AppCompatActivity() {

    private lateinit var etBulbName: EditText
    private lateinit var btnSave: Button
    lateinit var progressBar: ProgressBar
    private lateinit var btnBedroom: Button
    private lateinit var btnKitchen: Button
    private lateinit var btnLivingRoom: Button
    private lateinit var btnBathroom: Button

    /**
     * An empty string means the value was not supplied. The matching in saveBulb and the login
     * check rely on this.
     */
    private var bulbIP = ""
    private var bulbSSID = ""
    private var deviceId = ""
    private var userId = ""

    private lateinit var database: DatabaseReference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_name_bulb)

        // Get data from intent
        bulbIP = intent.getStringExtra("bulbIP") ?: ""
        deviceId = intent.getStringExtra("deviceId") ?: ""
        // The SSID is derived from the device id, e.g. "A1B2" gives "NorriTix_A1B2". With no
        // device id it stays empty.
        bulbSSID = if (deviceId.isNotEmpty()) "NorriTix_$deviceId" else ""

        android.util.Log.d("NameBulbActivity", "bulbIP=$bulbIP  deviceId=$deviceId")
        Toast.makeText(this, "IP=$bulbIP  Device=$deviceId", Toast.LENGTH_LONG).show()

        // With no signed-in user, userId stays empty, and saveBulb stops at its login check before
        // touching the database.
        val currentUser = FirebaseAuth.getInstance().currentUser
        userId = currentUser?.uid ?: ""

        // Root reference of the database; every read and write below builds its path from it as
        // users/{userId}/bulbs.
        database = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com/").reference


        // The order matters: setupButtons reads lateinit views that initViews assigns, and
        // swapping the calls would throw when the property is accessed.
        initViews()
        setupButtons()
    }

    private fun initViews() {
        etBulbName     = findViewById(R.id.etBulbName)
        btnSave        = findViewById(R.id.btnSave)
        progressBar    = findViewById(R.id.progressBar)
        btnBedroom     = findViewById(R.id.btnBedroom)
        btnKitchen     = findViewById(R.id.btnKitchen)
        btnLivingRoom  = findViewById(R.id.btnLivingRoom)
        btnBathroom    = findViewById(R.id.btnBathroom)

        btnSave.setOnClickListener { saveBulb() }
    }

    /**
     * The room buttons only prefill the name field; nothing is saved until Save is pressed.
     */
    private fun setupButtons() {
        btnBedroom.setOnClickListener {
            etBulbName.setText("Bedroom")
        }
        btnKitchen.setOnClickListener {
            etBulbName.setText("Kitchen")
        }
        btnLivingRoom.setOnClickListener {
            etBulbName.setText("Living Room")
        }
        btnBathroom.setOnClickListener {
            etBulbName.setText("Bathroom")
        }
    }



    /**
     * Validates input, then does one read of all the user's bulbs to decide between updating an
     * existing entry and creating a new one.
     */
    private fun saveBulb() {
        val name = etBulbName.text.toString().trim()

        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter a name!",
                Toast.LENGTH_SHORT).show()
            return
        }

        if (userId.isEmpty()) {
            Toast.makeText(this, "Not logged in!", Toast.LENGTH_SHORT).show()
            return
        }

        // Save stays disabled from here until a failure path re-enables it or goToMain finishes
        // the activity.
        progressBar.visibility = View.VISIBLE
        btnSave.isEnabled = false

        // Check if bulb with same deviceId or IP already exists
        database.child("users").child(userId)
            .child("bulbs")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    var existingBulbId: String? = null

                    for (bulbSnap in snapshot.children) {
                        // Children without an id field are skipped, because a match must supply an
                        // id to update.
                        if (!bulbSnap.hasChild("id")) continue
                        val existingDeviceId = bulbSnap.child("deviceId")
                            .getValue(String::class.java) ?: ""
                        val existingIp = bulbSnap.child("ipAddress")
                            .getValue(String::class.java) ?: ""
                        val existingId = bulbSnap.child("id")
                            .getValue(String::class.java) ?: ""

                        android.util.Log.d("NameBulbActivity",
                            "Checking: existingDeviceId=$existingDeviceId existingIp=$existingIp")

                        if ((existingDeviceId == deviceId && deviceId.isNotEmpty()) ||
                            (existingIp == bulbIP && bulbIP.isNotEmpty())) {
                            existingBulbId = existingId
                            break
                        }
                    }

                    android.util.Log.d("NameBulbActivity", "existingBulbId=$existingBulbId")

                    // A matched entry whose id is empty falls through to creating a new bulb.
                    if (existingBulbId != null && existingBulbId.isNotEmpty()) {
                        // UPDATE existing bulb name, and its IP in case the bulb has moved
                        database.child("users").child(userId)
                            .child("bulbs").child(existingBulbId)
                            .updateChildren(mapOf<String, Any>("name" to name, "ipAddress" to bulbIP))
                            .addOnSuccessListener {
                                progressBar.visibility = View.GONE
                                Toast.makeText(this@NameBulbActivity,
                                    "✅ $name updated!", Toast.LENGTH_SHORT).show()
                                goToMain()
                            }
                            .addOnFailureListener { e ->
                                progressBar.visibility = View.GONE
                                btnSave.isEnabled = true
                                Toast.makeText(this@NameBulbActivity,
                                    "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                    } else {
                        // CREATE new bulb
                        createNewBulb(name)
                    }
                }

                // The read failed, so the controls are restored and the error is shown; no write
                // is attempted.
                override fun onCancelled(error: DatabaseError) {
                    progressBar.visibility = View.GONE
                    btnSave.isEnabled = true
                    Toast.makeText(this@NameBulbActivity,
                        "Error: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * push() generates a unique child key locally. If the key is null, the method returns without
     * writing anything.
     */
    private fun createNewBulb(name: String) {
        val newBulbId = database.child("users").child(userId)
            .child("bulbs").push().key ?: return

        // A new bulb starts off and online, and its lastResetDate is the current epoch time in
        // milliseconds.
        val newBulb = Bulb(
            id        = newBulbId,
            name      = name,
            ipAddress = bulbIP,
            deviceId  = deviceId,
            isOn      = false,
            isOnline  = true,
            lastResetDate = System.currentTimeMillis()
        )

        database.child("users").child(userId)
            .child("bulbs").child(newBulbId)
            .setValue(newBulb)
            .addOnSuccessListener {
                progressBar.visibility = View.GONE
                Toast.makeText(this, "✅ $name added!",
                    Toast.LENGTH_SHORT).show()
                goToMain()
            }
            .addOnFailureListener { e ->
                progressBar.visibility = View.GONE
                btnSave.isEnabled = true
                Toast.makeText(this, "Error: ${e.message}",
                    Toast.LENGTH_SHORT).show()
            }

    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing MainActivity in the task,
     * and finish() closes this screen, so Back does not return here.
     */
    fun goToMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Toast.makeText(this, "Please enter a name to continue", Toast.LENGTH_SHORT).show()
    }
}
