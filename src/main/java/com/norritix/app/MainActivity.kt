/*
 * Shows the signed-in user's bulbs, stored in the Firebase Realtime Database under
 * users/<uid>/bulbs, and lets the user switch, schedule, delete, share and import them. On create
 * and on every resume it checks the login and reads the whole list once into bulbList. It also
 * attaches one child listener that keeps bulbList in step with later adds, changes and removals.
 * bulbList is the adapter's backing list, so each change to it is followed by an adapter notify or
 * updateBulb call. onDestroy dismisses the dialog held in activeDialog and detaches the child
 * listener.
 */
package com.norritix.app

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var btnFindBulb: Button
    private lateinit var rvBulbs: RecyclerView
    private lateinit var tvBulbCount: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutNoData: LinearLayout

    private lateinit var bulbAdapter: BulbAdapter
    /**
     * Passed by reference to BulbAdapter and only changed in place (clear, add, set, removeAt),
     * never replaced. That keeps the adapter and this activity looking at the same items.
     */
    private val bulbList = mutableListOf<Bulb>()

    private lateinit var auth: FirebaseAuth
    /**
     * Stays empty until a signed-in user is found. Every database path below is built from it, and
     * loadBulbsFromCloud does nothing while it is empty.
     */
    private var userId: String = ""

    private lateinit var database: DatabaseReference
    /**
     * Both onCreate and onResume reach the sync setup. This flag makes sure only one child
     * listener is attached per activity instance, so remote events are not handled twice.
     */
    private var realtimeSyncSetup = false
    /**
     * Kept so onDestroy can detach the listener from the same users/<userId>/bulbs path it was
     * attached to.
     */
    private var bulbsListener: ChildEventListener? = null

    /**
     * Makes the permission prompts run at most once per activity instance, however many times
     * onResume fires.
     */
    private var permissionsRequested = false
    /**
     * Holds only the most recently built dialog. A new dialog replaces the reference, so onDestroy
     * dismisses just that last one.
     */
    private var activeDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup is wrapped so that an exception shows a toast and logs, instead of crashing the
        // launch.
        try {
            setContentView(R.layout.activity_main)

            btnFindBulb = findViewById(R.id.btnFindBulb)
            rvBulbs = findViewById(R.id.rvBulbs)
            tvBulbCount = findViewById(R.id.tvBulbCount)
            progressBar = findViewById(R.id.progressBar)
            layoutNoData = findViewById(R.id.layoutNoData)

            auth = FirebaseAuth.getInstance()
            database = FirebaseDatabase.getInstance(
                "https://your-project-id-default-rtdb.firebaseio.com/"
            ).reference

            // Must run before checkLoginStatus, because the load and sync callbacks it starts call
            // into bulbAdapter.
            setupRecyclerView()
            checkLoginStatus()

            btnFindBulb.setOnClickListener {
                startActivity(Intent(this, FindBulbActivity::class.java))
            }

        } catch (e: Exception) {
            Log.e("MainActivity", "onCreate error", e)
            Toast.makeText(this, "Initialization error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * With no signed-in user it opens LoginActivity and finishes this screen. Otherwise it records
     * the uid, starts the one-shot load and attaches the live listener once.
     */
    private fun checkLoginStatus() {
        val currentUser = auth.currentUser
        if (currentUser == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        userId = currentUser.uid
        loadBulbsFromCloud()

        // On a fresh start onResume runs right after onCreate and loads again, but this flag stops
        // it from attaching a second listener.
        if (!realtimeSyncSetup) {
            realtimeSyncSetup = true
            setupRealtimeSync()
        }
    }

    /**
     * Runs each time the screen comes to the front, so a user who signed out elsewhere is sent to
     * login. The full list is re-read from the database each time.
     */
    override fun onResume() {
        super.onResume()

        val currentUser = auth.currentUser
        if (currentUser == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        userId = currentUser.uid
        if (userId.isNotEmpty()) {
            loadBulbsFromCloud()
            if (!realtimeSyncSetup) {
                realtimeSyncSetup = true
                setupRealtimeSync()
            }
        }

        if (!permissionsRequested) {
            permissionsRequested = true
            // The prompt is posted 500 ms later on the main thread. The activity may be finishing
            // by then, so it is checked again before asking.
            Handler(mainLooper).postDelayed({
                if (!isFinishing && !isDestroyed) {
                    requestAllPermissions()
                }
            }, 500)
        }
    }

    /**
     * Shows at most one prompt per call. On API 33 and above, a missing notification permission is
     * requested and the method returns without reaching the alarm check. Because
     * permissionsRequested is already set, the exact-alarm dialog only appears in an instance
     * where notifications were already granted or the API is below 33.
     */
    private fun requestAllPermissions() {
        if (isFinishing || isDestroyed) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
                return
            }
        }

        // canScheduleExactAlarms exists from API 31. "Allow" opens the system screen where the
        // user grants exact alarms, and "Later" just closes the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!alarmManager.canScheduleExactAlarms() && !isFinishing && !isDestroyed) {
                activeDialog = AlertDialog.Builder(this)
                    .setTitle("⏰ Alarm Permission")
                    .setMessage("Schedule feature needs exact alarm permission.\n\nPress 'Allow' on next screen.")
                    .setPositiveButton("Allow") { _, _ ->
                        startActivity(Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
                    }
                    .setNegativeButton("Later", null)
                    .create()
                activeDialog?.show()
            }
        }
    }

    override fun onDestroy() {
        activeDialog?.dismiss()
        activeDialog = null
        // The path uses the userId of this moment, which is the same one the listener was attached
        // under.
        bulbsListener?.let { database.child("users").child(userId).child("bulbs").removeEventListener(it) }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for the three handled items so the menu event stops here. Any other item
        // goes to the superclass.
        return when (item.itemId) {
            R.id.menu_analytics -> {
                showAnalytics()
                true
            }
            R.id.menu_share -> {
                showShareDialog()
                true
            }
            R.id.menu_help -> {
                showHelpDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupRecyclerView() {
        try {
            // Wires the row callbacks. Control goes to controlBulb, delete goes through a
            // confirmation dialog, and schedule opens ScheduleActivity with the bulb's id and name
            // as the extras "bulbId" and "bulbName".
            bulbAdapter = BulbAdapter(
                bulbList,
                onControlClick = { bulb, action -> controlBulb(bulb, action) },
                onScheduleClick = { bulb ->
                    val intent = Intent(this, ScheduleActivity::class.java)
                    intent.putExtra("bulbId", bulb.id)
                    intent.putExtra("bulbName", bulb.name)
                    startActivity(intent)
                },
                onDeleteClick = { bulb -> deleteBulb(bulb) }
            )

            rvBulbs.layoutManager = LinearLayoutManager(this)
            rvBulbs.adapter = bulbAdapter
        } catch (e: Exception) {
            Log.e("MainActivity", "RecyclerView setup error", e)
        }
    }

    /**
     * Returns null for nodes with no "id" child or an empty id, so such nodes never reach the
     * list. Missing fields get defaults: a node holding only id "b1" becomes name "", off, online
     * true, command "none", lastUsed 0 and totalOnTime 0. A field stored with the wrong type makes
     * getValue throw, and the catch turns that into null too.
     */
    private fun parseBulbFromSnapshot(bulbData: DataSnapshot): Bulb? {
        return try {
            if (!bulbData.hasChild("id")) return null
            val id = bulbData.child("id").getValue(String::class.java) ?: return null
            if (id.isEmpty()) return null

            val name = bulbData.child("name").getValue(String::class.java) ?: ""
            val ipAddress = bulbData.child("ipAddress").getValue(String::class.java) ?: ""
            val deviceId = bulbData.child("deviceId").getValue(String::class.java) ?: ""
            // Database keys "on" and "online" map to isOn and isOnline.
            val isOn = bulbData.child("on").getValue(Boolean::class.java) ?: false
            val isOnline = bulbData.child("online").getValue(Boolean::class.java) ?: true
            val command = bulbData.child("command").getValue(String::class.java) ?: "none"
            val lastUsed = bulbData.child("lastUsed").getValue(Long::class.java) ?: 0L
            val totalOnTime = bulbData.child("totalOnTime").getValue(Long::class.java) ?: 0L

            Bulb(
                id = id,
                name = name,
                ipAddress = ipAddress,
                deviceId = deviceId,
                isOn = isOn,
                isOnline = isOnline,
                command = command,
                lastUsed = lastUsed,
                totalOnTime = totalOnTime
            )
        } catch (e: Exception) {
            Log.e("MainActivity", "Parse error", e)
            null
        }
    }

    /**
     * One-shot read that replaces the local list with the whole stored list. If the read is
     * cancelled, the current list stays as it was and only a toast is shown.
     */
    private fun loadBulbsFromCloud() {
        try {
            if (userId.isEmpty()) {
                progressBar.visibility = View.GONE
                return
            }

            database.child("users").child(userId).child("bulbs")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // Cleared first because this runs on create, on every resume and after an
                        // import. Appending would duplicate every bulb.
                        bulbList.clear()

                        for (bulbData in snapshot.children) {
                            val bulb = parseBulbFromSnapshot(bulbData)
                            if (bulb != null) {
                                bulbList.add(bulb)
                            }
                        }

                        bulbAdapter.notifyDataSetChanged()
                        updateUI()
                        progressBar.visibility = View.GONE
                    }

                    override fun onCancelled(error: DatabaseError) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this@MainActivity, "Load failed: ${error.message}", Toast.LENGTH_SHORT).show()
                    }
                })
        } catch (e: Exception) {
            progressBar.visibility = View.GONE
            Log.e("MainActivity", "Load bulbs error", e)
        }
    }

    /**
     * A Firebase child listener first reports every existing child through onChildAdded, then
     * reports later changes. The path is fixed to the userId at attach time.
     */
    private fun setupRealtimeSync() {
        try {
            bulbsListener = database.child("users").child(userId).child("bulbs")
                .addChildEventListener(object : ChildEventListener {
                    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                        try {
                            val bulb = parseBulbFromSnapshot(snapshot) ?: return

                            // The id check stops the initial replay of existing children, which
                            // the one-shot load has usually added already, from creating duplicate
                            // rows.
                            if (!bulbList.any { it.id == bulb.id }) {
                                bulbList.add(bulb)
                                bulbAdapter.notifyItemInserted(bulbList.size - 1)
                                updateUI()
                            }
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }

                    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                        try {
                            // The "message" field is checked before normal parsing, so a node
                            // carrying this message never updates its row in this pass.
                            val messageValue = snapshot.child("message").getValue(String::class.java) ?: ""
                            val bulbIdValue = snapshot.child("id").getValue(String::class.java) ?: ""

                            if (messageValue == "turn_on_physical_switch") {
                                runOnUiThread {
                                    Toast.makeText(this@MainActivity,
                                        "Turn on physical switch first!",
                                        Toast.LENGTH_LONG).show()
                                }

                                // Clearing the message and forcing "on" to false writes back to
                                // the same node. That fires onChildChanged again, this time with
                                // an empty message, so the row is then refreshed through the
                                // normal path below.
                                if (bulbIdValue.isNotEmpty()) {
                                    database.child("users").child(userId).child("bulbs")
                                        .child(bulbIdValue).child("message").setValue("")

                                    database.child("users").child(userId).child("bulbs")
                                        .child(bulbIdValue).child("on").setValue(false)
                                }
                                return
                            }

                            // Changes for ids not in bulbList are ignored. The count does not
                            // change here, so updateUI is not needed.
                            val updatedBulb = parseBulbFromSnapshot(snapshot) ?: return
                            val index = bulbList.indexOfFirst { it.id == updatedBulb.id }

                            if (index != -1) {
                                bulbList[index] = updatedBulb
                                bulbAdapter.notifyItemChanged(index)
                            }
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }

                    override fun onChildRemoved(snapshot: DataSnapshot) {
                        try {
                            // The removed row is matched by the stored "id" child, not by the node
                            // key.
                            val id = snapshot.child("id").getValue(String::class.java) ?: return

                            val index = bulbList.indexOfFirst { it.id == id }
                            if (index != -1) {
                                bulbList.removeAt(index)
                                bulbAdapter.notifyItemRemoved(index)
                                updateUI()
                            }
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }

                    // Reordering and listener cancellation are deliberately ignored.
                    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
                    override fun onCancelled(error: DatabaseError) {}
                })
        } catch (e: Exception) {
            Log.e("MainActivity", "Realtime sync error", e)
        }
    }

    private fun controlBulb(bulb: Bulb, action: String) {
        progressBar.visibility = View.VISIBLE

        // The result callback is wrapped in runOnUiThread so the views are touched on the main
        // thread whichever thread BulbController calls back on.
        BulbController.control(bulb, action) { success, errorMsg ->
            runOnUiThread {
                progressBar.visibility = View.GONE

                if (success) {
                    // Only the exact action "on" counts as on. For example, "off" stores on=false
                    // and shows "<name> OFF".
                    bulb.isOn = (action == "on")
                    bulb.isOnline = true
                    bulb.lastUsed = System.currentTimeMillis()

                    val updates = hashMapOf<String, Any>(
                        "on" to (action == "on"),
                        "online" to true,
                        "lastUsed" to System.currentTimeMillis()
                    )
                    // This write comes back through onChildChanged, which swaps in a freshly
                    // parsed Bulb at the same index.
                    database.child("users").child(userId).child("bulbs")
                        .child(bulb.id).updateChildren(updates)

                    bulbAdapter.updateBulb(bulb)

                    val status = action.uppercase(Locale.ROOT)
                    Toast.makeText(this, "${bulb.name} ${status}", Toast.LENGTH_SHORT).show()
                } else {
                    // A failure marks the bulb offline only in the local object and the adapter.
                    // Nothing is written to the database.
                    bulb.isOnline = false
                    bulbAdapter.updateBulb(bulb)
                    Toast.makeText(this, "Cannot connect to ${bulb.name}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun deleteBulb(bulb: Bulb) {
        if (isFinishing || isDestroyed) return

        activeDialog = AlertDialog.Builder(this)
            .setTitle("Delete Bulb")
            .setMessage("Remove ${bulb.name}?")
            .setPositiveButton("Delete") { _, _ ->
                progressBar.visibility = View.VISIBLE
                // The row is not removed here. It leaves the list when onChildRemoved receives the
                // deletion.
                database.child("users").child(userId).child("bulbs")
                    .child(bulb.id).removeValue()
                    .addOnSuccessListener {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, "${bulb.name} removed", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, "Delete failed", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .create()
        activeDialog?.show()
    }

    private fun showAnalytics() {
        startActivity(Intent(this, AnalyticsActivity::class.java))
    }

    private fun showShareDialog() {
        if (isFinishing || isDestroyed) return
        val options = arrayOf("📤 Share My ID", "📥 Import Family ID")

        activeDialog = AlertDialog.Builder(this)
            .setTitle("Family Sharing")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showMyUserId()
                    1 -> importFamilyId()
                }
            }
            .create()
        activeDialog?.show()
    }

    private fun showMyUserId() {
        if (isFinishing || isDestroyed) return
        activeDialog = AlertDialog.Builder(this)
            .setTitle("My User ID")
            .setMessage("Share this ID with family:\n\n$userId")
            .setPositiveButton("Copy") { _, _ ->
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The copied text is the raw uid, the same value another user pastes into the
                // import dialog.
                val clip = ClipData.newPlainText("User ID", userId)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "✅ Copied!", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Close", null)
            .create()
        activeDialog?.show()
    }

    private fun importFamilyId() {
        if (isFinishing || isDestroyed) return
        val input = EditText(this)
        input.hint = "Paste User ID here"
        input.setPadding(50, 30, 50, 30)

        activeDialog = AlertDialog.Builder(this)
            .setTitle("📥 Import Family Bulbs")
            .setMessage("Enter family member's User ID:")
            .setView(input)
            .setPositiveButton("Import") { _, _ ->
                val familyId = input.text.toString().trim()
                // The input is trimmed first, so a blank or whitespace-only entry is rejected with
                // a toast.
                if (familyId.isNotEmpty()) {
                    // An ID with a character the database refuses in keys, such as '.', throws.
                    try {
                        importBulbsFromFamily(familyId)
                    } catch (e: Exception) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this, "Import failed: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this, "Please enter User ID!", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .create()
        activeDialog?.show()
    }

    /**
     * Reads another user's bulb list once and writes copies under this user's list. Each copy gets
     * a fresh push key as its id, so its key and stored id match.
     */
    private fun importBulbsFromFamily(familyUserId: String) {
        progressBar.visibility = View.VISIBLE

        database.child("users").child(familyUserId).child("bulbs")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val totalBulbs = snapshot.childrenCount

                    // An empty or missing list stops here without writing anything.
                    if (totalBulbs == 0L) {
                        progressBar.visibility = View.GONE
                        Toast.makeText(this@MainActivity, "No bulbs found for this User ID", Toast.LENGTH_SHORT).show()
                        return
                    }

                    for (bulbData in snapshot.children) {
                        val sourceBulb = parseBulbFromSnapshot(bulbData) ?: continue
                        // Duplicates are detected by ipAddress against bulbList as it stood when
                        // the import began. For example, if this user already has a bulb at
                        // address A, a family bulb at A is skipped and one at B is copied.
                        val exists = bulbList.any { it.ipAddress == sourceBulb.ipAddress }

                        if (!exists) {
                            val newId = database.child("users").child(userId)
                                .child("bulbs").push().key ?: continue

                            // copy keeps every other field of the source bulb and changes only its
                            // id.
                            val newBulb = sourceBulb.copy(id = newId)
                            database.child("users").child(userId).child("bulbs")
                                .child(newId).setValue(newBulb)
                        }
                    }

                    progressBar.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "✅ Imported ${totalBulbs} bulbs!", Toast.LENGTH_LONG).show()

                    // FORCE RELOAD
                    Handler(mainLooper).postDelayed({
                        // Re-reads the whole list after 1000 ms. Copies that the child listener
                        // has already added are not duplicated, because the load clears the list
                        // first.
                        loadBulbsFromCloud()
                    }, 1000)
                }
                override fun onCancelled(error: DatabaseError) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "Import failed: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Static troubleshooting text shown in a single-button dialog.
     */
    private fun showHelpDialog() {
        if (isFinishing || isDestroyed) return
        activeDialog = AlertDialog.Builder(this)
            .setTitle("Help")
            .setMessage("""
                Troubleshooting:

                1. Check bulb power
                2. Check WiFi connection
                3. Restart bulb (OFF/ON 5 sec)
                4. Try finding bulb again

                Support: support@lampvendor.example
            """.trimIndent())
            .setPositiveButton("OK", null)
            .create()
        activeDialog?.show()
    }

    private fun updateUI() {
        // For three bulbs this shows "3 Bulbs". With an empty list it shows "0 Bulbs" and makes
        // the no-data layout visible.
        tvBulbCount.text = "${bulbList.size} Bulbs"
        layoutNoData.visibility = if (bulbList.isEmpty()) View.VISIBLE else View.GONE
    }
}
