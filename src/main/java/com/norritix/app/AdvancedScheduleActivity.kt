/*
 * Lets a user edit per-weekday on and off time slots for one bulb, stored in Firebase Realtime
 * Database under users/userId/bulbs/bulbId/advancedSchedule/day, and set alarms for them. Picking
 * a day in the spinner loads that day's node into an in-memory slot list that the RecyclerView
 * shows. Adding, editing and deleting slots change only that list. Save writes the enabled flag
 * and a copy of the list back. After a successful write of an enabled day, the companion sets an
 * AlarmManager broadcast to BulbAlarmReceiver for each slot's on time and off time.
 */
package com.norritix.app

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Calendar

class AdvancedScheduleActivity : AppCompatActivity() {

    /**
     * Every read and write starts here and goes down through users, userId, bulbs and bulbId.
     */
    private lateinit var database: DatabaseReference

    private lateinit var spinnerDay: Spinner
    private lateinit var switchDayEnabled: Switch
    private lateinit var rvTimeSlots: RecyclerView
    private lateinit var btnAddSlot: Button
    private lateinit var btnSave: Button
    private lateinit var progressBar: ProgressBar

    private lateinit var timeSlotsAdapter: TimeSlotsAdapter

    private var bulbId = ""
    private var userId = ""

    /**
     * The order matters: a position in this list is both the spinner index and the dayIndex given
     * to scheduleAlarmsForDay, where 0 maps to Calendar.MONDAY.
     */
    private val days = listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")
    /**
     * The day whose slots are shown; loadDaySchedule reads it, and only the spinner changes it.
     */
    private var currentDay = "Monday"

    /**
     * The working copy of the current day's slots; edits stay here until saveSchedule writes them.
     */
    private val timeSlotsList = mutableListOf<TimeSlot>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_schedule)

        bulbId = intent.getStringExtra("bulbId") ?: ""
        userId = intent.getStringExtra("userId") ?: ""

        val databaseUrl = "https://your-project-id-default-rtdb.firebaseio.com/"
        database = FirebaseDatabase.getInstance(databaseUrl).reference

        // Views are bound first because the spinner setup, the recycler setup and loadSchedule's
        // progress bar all use them.
        initViews()
        setupDaySpinner()
        setupRecyclerView()
        loadSchedule()
    }

    private fun initViews() {
        spinnerDay = findViewById(R.id.spinnerDay)
        switchDayEnabled = findViewById(R.id.switchDayEnabled)
        rvTimeSlots = findViewById(R.id.rvTimeSlots)
        btnAddSlot = findViewById(R.id.btnAddSlot)
        btnSave = findViewById(R.id.btnSave)
        progressBar = findViewById(R.id.progressBar)

        btnAddSlot.setOnClickListener { addNewTimeSlot() }
        btnSave.setOnClickListener { saveSchedule() }
        // Runs whenever the checked state changes, including when loadDaySchedule sets it, so the
        // loaded enabled flag also decides whether the list and add button show.
        switchDayEnabled.setOnCheckedChangeListener { _, isChecked ->
            rvTimeSlots.visibility = if (isChecked) View.VISIBLE else View.GONE
            btnAddSlot.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
    }

    private fun setupDaySpinner() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, days)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerDay.adapter = adapter
        spinnerDay.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes days directly because the spinner adapter was built from
                // the same list.
                currentDay = days[position]
                loadDaySchedule()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupRecyclerView() {
        timeSlotsAdapter = TimeSlotsAdapter(timeSlotsList,
            onEditClick = { slot -> editTimeSlot(slot) },
            onDeleteClick = { slot -> deleteTimeSlot(slot) }
        )
        rvTimeSlots.layoutManager = LinearLayoutManager(this)
        rvTimeSlots.adapter = timeSlotsAdapter
    }

    private fun loadSchedule() {
        progressBar.visibility = View.VISIBLE
        // The whole advancedSchedule node is read once, but its snapshot is not used; the callback
        // only hides the progress bar and then loads the selected day.
        database.child("users").child(userId).child("bulbs").child(bulbId)
            .child("advancedSchedule")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    progressBar.visibility = View.GONE
                    loadDaySchedule()
                }
                // On a cancelled read the progress bar is hidden and no day is loaded from here.
                override fun onCancelled(error: DatabaseError) {
                    progressBar.visibility = View.GONE
                }
            })
    }

    private fun loadDaySchedule() {
        database.child("users").child(userId).child("bulbs").child(bulbId)
            .child("advancedSchedule").child(currentDay)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing node gives null and takes the run branch, which turns the switch
                    // off and empties the list.
                    val daySchedule = snapshot.getValue(DaySchedule::class.java)
                    daySchedule?.let {
                        switchDayEnabled.isChecked = it.enabled
                        // The list is cleared and refilled in place, and the adapter is then told
                        // the whole data set changed.
                        timeSlotsList.clear()
                        timeSlotsList.addAll(it.timeSlots)
                        timeSlotsAdapter.notifyDataSetChanged()
                    } ?: run {
                        switchDayEnabled.isChecked = false
                        timeSlotsList.clear()
                        timeSlotsAdapter.notifyDataSetChanged()
                    }
                }
                // A failed day read leaves the switch and the list as they were.
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    private fun addNewTimeSlot() {
        // The id is the current epoch milliseconds as text, and every new slot starts at 08:00 to
        // 10:00; nothing is stored until Save.
        val newSlot = TimeSlot(
            id = System.currentTimeMillis().toString(),
            onTime = "08:00",
            offTime = "10:00"
        )
        timeSlotsList.add(newSlot)
        // Only the appended position, size minus 1, is announced, so existing rows are not
        // rebound.
        timeSlotsAdapter.notifyItemInserted(timeSlotsList.size - 1)
    }

    private fun editTimeSlot(slot: TimeSlot) {
        val options = arrayOf("Edit ON Time", "Edit OFF Time")
        AlertDialog.Builder(this)
            .setTitle("Edit Time Slot")
            .setItems(options) { _, which ->
                when (which) {
                    // Item 0 edits onTime and item 1 edits offTime, matching the order of options.
                    0 -> showTimePicker(slot, true)
                    1 -> showTimePicker(slot, false)
                }
            }
            .show()
    }

    private fun showTimePicker(slot: TimeSlot, isOnTime: Boolean) {
        val currentTime = if (isOnTime) slot.onTime else slot.offTime
        // Only the hour and minute parts of "HH:mm" are read
        val (hour, minute) = currentTime.split(":").take(2).map { it.toInt() }

        // The picker opens at the stored time, so "08:00" gives hour 8 and minute 0. The time must
        // have at least two colon-separated integer parts, or the parsing above throws.
        TimePickerDialog(this, { _, h, m ->
            val newTime = String.format("%02d:%02d", h, m)
            if (isOnTime) {
                // The slot object in the list is changed in place, so the next save writes the new
                // time.
                slot.onTime = newTime
            } else {
                slot.offTime = newTime
            }
            // A full refresh is used because the slot's position is not tracked here.
            timeSlotsAdapter.notifyDataSetChanged()
        }, hour, minute, true).show()
    }

    private fun deleteTimeSlot(slot: TimeSlot) {
        // indexOf finds the first element equal to slot; at -1 nothing is removed or notified.
        val index = timeSlotsList.indexOf(slot)
        if (index != -1) {
            timeSlotsList.removeAt(index)
            timeSlotsAdapter.notifyItemRemoved(index)
        }
    }

    private fun saveSchedule() {
        progressBar.visibility = View.VISIBLE

        // toList takes a copy, so edits made while the write is pending do not change the object
        // being written.
        val daySchedule = DaySchedule(
            enabled = switchDayEnabled.isChecked,
            timeSlots = timeSlotsList.toList()
        )
        // The day being saved; the spinner may move on before the write completes.
        val savedDay = currentDay

        database.child("users").child(userId).child("bulbs").child(bulbId)
            .child("advancedSchedule").child(savedDay)
            .setValue(daySchedule)
            .addOnSuccessListener {
                progressBar.visibility = View.GONE
                // Alarms are set only after the write succeeds and only for an enabled day; for
                // example, Monday gives index 0.
                if (daySchedule.enabled) {
                    scheduleAlarmsForDay(this, bulbId, userId, days.indexOf(savedDay), daySchedule.timeSlots)
                }
                Toast.makeText(this, "✅ $savedDay schedule saved!", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener {
                // A failed write sets no alarms and leaves the local list unchanged.
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Failed to save", Toast.LENGTH_SHORT).show()
            }
    }

    companion object {
        /**
         * Sets exact on and off alarms for each slot at the next occurrence of that weekday and time,
         * with ScheduleActivity's request codes for this bulb, day, slot and action.
         */
        internal fun scheduleAlarmsForDay(context: Context, bulbId: String, userId: String, dayIndex: Int, timeSlots: List<TimeSlot>) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // A dayIndex outside 0..6 throws IndexOutOfBoundsException here.
            val dayOfWeek = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)[dayIndex]

            // Each slot gives two alarms, one per action, so three slots give six.
            timeSlots.forEachIndexed { slotIndex, slot ->
                listOf("on" to slot.onTime, "off" to slot.offTime).forEach { (action, time) ->
                    val requestCode = ScheduleActivity.getRequestCode(bulbId, dayIndex, slotIndex, action == "on")
                    val intent = Intent(context, BulbAlarmReceiver::class.java).apply {
                        putExtra("bulbId", bulbId)
                        putExtra("action", action)
                        putExtra("userId", userId)
                        putExtra("requestCode", requestCode)
                    }
                    // If a matching PendingIntent already exists for this request code,
                    // FLAG_UPDATE_CURRENT keeps it and replaces its extras. FLAG_IMMUTABLE is
                    // required when targeting Android 12 or later.
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    try {
                        // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the exact wall-clock
                        // time even in Doze. The trigger is the next occurrence of the weekday and
                        // time.
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            ScheduleActivity.getNextCalendarForDayAndTime(dayOfWeek, time).timeInMillis,
                            pendingIntent
                        )
                    } catch (e: SecurityException) {
                        // A SecurityException is thrown when exact alarms are not permitted; it is
                        // logged per alarm, and the remaining alarms are still tried.
                        Log.e("AdvancedScheduleActivity", "Permission denied", e)
                    }
                }
            }
        }
    }
}
