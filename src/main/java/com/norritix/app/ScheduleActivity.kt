/*
 * Lets the user edit a weekly on/off schedule for one bulb, store it in Firebase Realtime Database
 * under the signed-in user's bulb, and turn it into exact alarms. onCreate reads the bulb from the
 * intent, seeds per-day state keyed by dayKeys, and hands those same mutable maps to DaysAdapter.
 * Adapter callbacks change the maps in place and ask for a redraw. loadSchedule overwrites the
 * maps from the stored schedule. saveSchedule writes them back, then cancels and re-arms one ON
 * and one OFF broadcast alarm per slot, or cancels them all, before closing.
 */
package com.norritix.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Calendar
import java.util.UUID

class ScheduleActivity : AppCompatActivity() {

    // UI Components
    private lateinit var switchSchedule: Switch
    private lateinit var btnSave: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerDays: RecyclerView

    // Data
    private var bulbId: String = ""
    private var bulbName: String = ""
    private var userId: String = ""

    // Firebase
    private lateinit var database: DatabaseReference

    // Adapter
    private lateinit var daysAdapter: DaysAdapter

    // Schedule data
    private val dayNames = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    /**
     * Keyed by the strings in dayKeys; an entry is true once the day has at least one slot added,
     * and false again when its last slot is removed.
     */
    private val dayEnabled = mutableMapOf<String, Boolean>()
    /**
     * The adapter receives these two maps by reference, so edits here show up after
     * notifyDataSetChanged without passing data again.
     */
    private val dayTimeSlots = mutableMapOf<String, MutableList<TimeSlot>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)

        // An empty bulbId makes loadSchedule a no-op and makes saveSchedule stop with a toast.
        bulbId = intent.getStringExtra("bulbId") ?: ""
        bulbName = intent.getStringExtra("bulbName") ?: "Bulb"

        title = "Schedule - $bulbName"

        initializeViews()
        // Must run before loadSchedule, because it sets userId and database and builds the adapter
        // that loadSchedule refreshes.
        initializeFirebase()
        loadSchedule()

        btnSave.setOnClickListener { saveSchedule() }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun initializeViews() {
        switchSchedule = findViewById(R.id.switchSchedule)
        btnSave = findViewById(R.id.btnSave)
        progressBar = findViewById(R.id.progressBar)
        recyclerDays = findViewById(R.id.recyclerDays)
    }

    private fun initializeFirebase() {
        val auth = FirebaseAuth.getInstance()
        userId = auth.currentUser?.uid ?: ""
        database = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com/").reference

        // Initialize schedule data with EMPTY time slots for all days
        dayKeys.forEach { dayKey ->
            dayEnabled[dayKey] = false  // All days start disabled
            // Days missing from the stored schedule keep these defaults after loading.
            dayTimeSlots[dayKey] = mutableListOf()  // All days have empty time slots by default
        }

        setupRecycler()
    }

    private fun setupRecycler() {
        // dayNames and dayKeys are paired by position, so index 0 shows "Monday" for key "MON";
        // both lists must keep the same order and length.
        daysAdapter = DaysAdapter(
            dayNames = dayNames,
            dayKeys = dayKeys,
            dayEnabled = dayEnabled,
            dayTimeSlots = dayTimeSlots,
            onAddSlot = { day -> addTimeSlot(day) },
            onRemoveSlot = { day, index -> removeTimeSlot(day, index) },
            onEditOnTime = { day, index -> editTime(day, index, isOnTime = true) },
            onEditOffTime = { day, index -> editTime(day, index, isOnTime = false) }
        )

        recyclerDays.layoutManager = LinearLayoutManager(this)
        recyclerDays.adapter = daysAdapter
    }

    // Add a time slot with a unique UUID and enable the day
    private fun addTimeSlot(dayKey: String) {
        val uniqueId = UUID.randomUUID().toString()
        // Every new slot starts at 08:00 to 10:00 and gets a random id; adding a slot also
        // switches its day on.
        dayTimeSlots[dayKey]?.add(TimeSlot(uniqueId, "08:00", "10:00"))
        dayEnabled[dayKey] = true
        recyclerDays.post {
            daysAdapter.notifyDataSetChanged()
        }
    }

    // Remove a time slot; disable the day when no slots remain
    private fun removeTimeSlot(dayKey: String, slotIndex: Int) {
        // slotIndex comes from the adapter's current position for the row.
        dayTimeSlots[dayKey]?.removeAt(slotIndex)
        val timeSlots = dayTimeSlots[dayKey]
        if (timeSlots.isNullOrEmpty()) {
            dayEnabled[dayKey] = false
        }
        recyclerDays.post {
            daysAdapter.notifyDataSetChanged()
        }
    }

    // Edit the on or off time of a specific slot
    private fun editTime(dayKey: String, slotIndex: Int, isOnTime: Boolean) {
        // The slot is captured here, and the picker's callback writes a copy of it back at the
        // same index, changing only one of the two times.
        val slot = dayTimeSlots[dayKey]?.getOrNull(slotIndex) ?: return
        val timeStr = if (isOnTime) slot.onTime else slot.offTime
        val parts = timeStr.split(":")
        // A part that is not a number falls back to 8 for the hour and 0 for the minute before the
        // picker opens.
        val hour = parts[0].toIntOrNull() ?: 8
        val min = parts[1].toIntOrNull() ?: 0

        // The picker runs in 24-hour mode, and the result is stored zero-padded, so 7:05 becomes
        // "07:05".
        TimePickerDialog(this, { _, h, m ->
            val newTime = String.format("%02d:%02d", h, m)
            if (isOnTime) {
                dayTimeSlots[dayKey]?.set(slotIndex, slot.copy(onTime = newTime))
            } else {
                dayTimeSlots[dayKey]?.set(slotIndex, slot.copy(offTime = newTime))
            }
            recyclerDays.post {
                daysAdapter.notifyDataSetChanged()
            }
        }, hour, min, true).show()
    }

    private fun loadSchedule() {
        // Without a signed-in user or a bulb id there is no database path, so the defaults from
        // initializeFirebase stay.
        if (userId.isEmpty() || bulbId.isEmpty()) return

        progressBar.visibility = View.VISIBLE

        database.child("users").child(userId).child("bulbs").child(bulbId).child("schedule")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    val schedule = snapshot.getValue(Schedule::class.java)
                    // A missing schedule node leaves the switch and all days at their defaults.
                    if (schedule != null) {
                        switchSchedule.isChecked = schedule.enabled

                        // Update dayEnabled and dayTimeSlots from Firebase
                        schedule.weekSchedule.forEach { (dayKey, daySchedule) ->
                            dayEnabled[dayKey] = daySchedule.enabled
                            // The entry is replaced by a fresh mutable list, so later add and
                            // remove calls change this copy and not the loaded object.
                            dayTimeSlots[dayKey] = daySchedule.timeSlots.toMutableList()
                        }
                        recyclerDays.post {
                            daysAdapter.notifyDataSetChanged()
                        }
                    }
                    progressBar.visibility = View.GONE
                }

                override fun onCancelled(error: DatabaseError) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@ScheduleActivity, "Failed to load schedule", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun saveSchedule() {
        if (userId.isEmpty() || bulbId.isEmpty()) {
            Toast.makeText(this, "Invalid bulb ID", Toast.LENGTH_SHORT).show()
            return
        }

        // Check exact alarm permission (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
            // On Android 12 and above, saving stops here until the user grants exact alarms in
            // system settings; nothing is written, and Save must be pressed again.
            if (!alarmManager.canScheduleExactAlarms()) {
                startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
                Toast.makeText(this, "Please allow exact alarm permission", Toast.LENGTH_LONG).show()
                return
            }
        }

        // Check battery optimization
        checkBatteryOptimization()

        // Builds one entry for every key in dayKeys, so the stored map always holds all seven
        // days, including disabled and empty ones.
        val weekSchedule = dayKeys.associateWith { day ->
            DaySchedule(
                enabled = dayEnabled[day] ?: false,
                timeSlots = dayTimeSlots[day] ?: emptyList()
            )
        }

        // The top-level onTime and offTime are written as empty strings; the times live in
        // weekSchedule.
        val schedule = Schedule(
            enabled = switchSchedule.isChecked,
            onTime = "",
            offTime = "",
            weekSchedule = weekSchedule
        )

        progressBar.visibility = View.VISIBLE

        database.child("users").child(userId).child("bulbs").child(bulbId).child("schedule")
            .setValue(schedule)
            .addOnSuccessListener {
                progressBar.visibility = View.GONE

                if (switchSchedule.isChecked) {
                    // Cancelling before re-arming clears alarms left behind by slots or days
                    // removed since the last save.
                    cancelAllAlarms()
                    scheduleAllAlarms()

                    // Start background service
                    try {
                        val serviceIntent = Intent(this, BulbScheduleService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android O a service started from this context is started as a
                            // foreground service.
                            startForegroundService(serviceIntent)
                        } else {
                            startService(serviceIntent)
                        }
                    } catch (e: Exception) {
                        Log.e("ScheduleActivity", "Service start error", e)
                    }

                    Toast.makeText(this, "\u2705 Schedule saved!", Toast.LENGTH_LONG).show()
                } else {
                    cancelAllAlarms()
                    try {
                        stopService(Intent(this, BulbScheduleService::class.java))
                    } catch (e: Exception) { }
                    Toast.makeText(this, "Schedule disabled", Toast.LENGTH_SHORT).show()
                }

                // The screen closes only after a successful write; on failure it stays open so the
                // user can retry.
                finish()
            }
            .addOnFailureListener { e ->
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }

    private fun scheduleAllAlarms() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager

        // dayIndex is the position in dayKeys, so it becomes part of the request code that
        // cancelAllAlarms rebuilds.
        dayKeys.forEachIndexed { dayIndex, dayKey ->
            if (dayEnabled[dayKey] == true) {
                // Each enabled day sets two alarms per slot. Every alarm targets the next time
                // that weekday and clock time occur.
                dayTimeSlots[dayKey]?.forEachIndexed { slotIndex, timeSlot ->
                    val dayOfWeek = when (dayKey) {
                        "MON" -> Calendar.MONDAY
                        "TUE" -> Calendar.TUESDAY
                        "WED" -> Calendar.WEDNESDAY
                        "THU" -> Calendar.THURSDAY
                        "FRI" -> Calendar.FRIDAY
                        "SAT" -> Calendar.SATURDAY
                        "SUN" -> Calendar.SUNDAY
                        else -> Calendar.MONDAY
                    }

                    // ON Alarm
                    val onCalendar = getNextCalendarForDayAndTime(dayOfWeek, timeSlot.onTime)
                    // ON and OFF alarms for the same slot differ only in the last digit of the
                    // request code, so they are kept as separate PendingIntents.
                    val onRequestCode = getRequestCode(bulbId, dayIndex, slotIndex, true)
                    val onIntent = Intent(this, BulbAlarmReceiver::class.java).apply {
                        putExtra("bulbId", bulbId)
                        putExtra("action", "on")
                        putExtra("userId", userId)
                        putExtra("dayKey", dayKey)
                        putExtra("slotIndex", slotIndex)
                        putExtra("requestCode", onRequestCode)
                    }
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // the same request code, so re-saving updates it rather than adding a
                    // duplicate.
                    val onPendingIntent = PendingIntent.getBroadcast(
                        this,
                        onRequestCode,
                        onIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // OFF Alarm
                    val offCalendar = getNextCalendarForDayAndTime(dayOfWeek, timeSlot.offTime)
                    val offRequestCode = getRequestCode(bulbId, dayIndex, slotIndex, false)
                    val offIntent = Intent(this, BulbAlarmReceiver::class.java).apply {
                        putExtra("bulbId", bulbId)
                        putExtra("action", "off")
                        putExtra("userId", userId)
                        putExtra("dayKey", dayKey)
                        putExtra("slotIndex", slotIndex)
                        putExtra("requestCode", offRequestCode)
                    }
                    val offPendingIntent = PendingIntent.getBroadcast(
                        this,
                        offRequestCode,
                        offIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    try {
                        // setExactAndAllowWhileIdle sets a single alarm that can fire in Doze.
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            onCalendar.timeInMillis,
                            onPendingIntent
                        )
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            offCalendar.timeInMillis,
                            offPendingIntent
                        )
                        Log.d("ScheduleActivity", "\u2705 Alarm: $dayKey slot$slotIndex")
                    } catch (e: SecurityException) {
                        Log.e("ScheduleActivity", "Permission denied", e)
                    }
                }
            }
        }
    }

    private fun cancelAllAlarms() {
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager

        // No saved slot list is consulted; each request code for slot indexes 0 to 19, both
        // actions, and all seven days is rebuilt and probed.
        dayKeys.forEachIndexed { dayIndex, _ ->
            for (slotIndex in 0 until 20) {
                listOf(true, false).forEach { isOn ->
                    val intent = Intent(this, BulbAlarmReceiver::class.java)
                    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so codes
                    // that were never used are skipped without creating anything.
                    val pendingIntent = PendingIntent.getBroadcast(
                        this,
                        getRequestCode(bulbId, dayIndex, slotIndex, isOn),
                        intent,
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                    )
                    if (pendingIntent != null) {
                        alarmManager.cancel(pendingIntent)
                    }
                }
            }
        }
    }

    companion object {
        internal val dayKeys = listOf("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN")

        /**
         * Returns the next moment that falls on dayOfWeek at the given "HH:mm" in the device time
         * zone. Example: on a Wednesday (4) with Monday (2) as target, (2 - 4 + 7) % 7 = 5 days
         * are added.
         */
        internal fun getNextCalendarForDayAndTime(dayOfWeek: Int, time: String): Calendar {
            val parts = time.split(":")
            val hour = parts[0].toIntOrNull() ?: 8
            val minute = parts[1].toIntOrNull() ?: 0

            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }

            val currentDay = calendar.get(Calendar.DAY_OF_WEEK)
            // Adding 7 before the modulo keeps the result in 0 to 6 when the target weekday is
            // earlier in the week than today.
            var daysToAdd = (dayOfWeek - currentDay + 7) % 7

            // If the target is today and the time has already passed, or is this very millisecond,
            // it moves a full week ahead rather than firing at once.
            if (daysToAdd == 0 && calendar.timeInMillis <= System.currentTimeMillis()) {
                daysToAdd = 7
            }

            calendar.add(Calendar.DAY_OF_YEAR, daysToAdd)
            return calendar
        }

        /**
         * Packs bulb, day, slot and action into one int. Example: a masked hash of 4660, day 2,
         * slot 3 and ON give 46,600,000 + 2,000 + 30 + 1 = 46,602,031.
         */
        internal fun getRequestCode(bulbId: String, dayIndex: Int, slotIndex: Int, isOn: Boolean): Int {
            // Masking to the low 16 bits keeps the hash in 0 to 65535, so the product stays at
            // most 655,350,000, which fits in an Int.
            val bulbHash = bulbId.hashCode() and 0xFFFF
            // Slot times 10 stays below 1000 only for slot indexes up to 99, and day times 1000
            // stays below 10000 for all seven days.
            return (bulbHash * 10000) + (dayIndex * 1000) + (slotIndex * 10) + if (isOn) 1 else 0
        }
    }

    private fun checkBatteryOptimization() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // The request is only shown while the app is not yet exempt from battery optimizations.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            try {
                val intent = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    data = Uri.parse("package:$packageName")
                }
                // If no activity handles this request, the error is logged and saving goes on.
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("ScheduleActivity", "Battery opt error", e)
            }
        }
    }
}
