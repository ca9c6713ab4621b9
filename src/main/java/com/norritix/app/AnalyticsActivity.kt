/*
 * Shows a signed-in user's bulb usage history from Firebase Realtime Database for a chosen bulb
 * and date range. onCreate wires the views, then loadBulbs fetches the user's bulbs once and fills
 * the spinner; picking a bulb or a date filter calls loadHistory, which fetches that bulb's
 * history node and keeps only completed sessions dated inside the range. Shared fields
 * selectedBulbId, filterStartDate and filterEndDate hold the current choice, and loadHistory waits
 * until both a bulb and a start date are set. Results go into sessionList, which the RecyclerView
 * adapter shares, and updateSummary totals them.
 */
package com.norritix.app

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AnalyticsActivity : AppCompatActivity() {

    private lateinit var spinnerBulb: Spinner
    private lateinit var btnSelectDate: Button
    private lateinit var btnToday: Button
    private lateinit var btnWeek: Button
    private lateinit var tvSelectedDate: TextView
    private lateinit var tvTotalTime: TextView
    private lateinit var tvSessions: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvNoData: TextView
    private lateinit var rvSessions: RecyclerView
    private lateinit var sessionAdapter: SessionAdapter

    /**
     * Empty when no user is signed in; it is used as a path segment under users.
     */
    private var userId: String = ""
    private lateinit var database: DatabaseReference

    /**
     * Spinner position N maps to bulbList[N], because the spinner adapter is built from this list
     * in the same order.
     */
    private val bulbList = mutableListOf<Bulb>()
    /**
     * The adapter holds this same list instance, so it is changed in place and then followed by
     * notifyDataSetChanged rather than replaced.
     */
    private val sessionList = mutableListOf<Session>()

    /**
     * Empty means no bulb chosen yet; the filter setters and loadHistory check it before any
     * fetch.
     */
    private var selectedBulbId = ""
    /**
     * Both bounds are inclusive yyyy-MM-dd strings, compared as text against each session's date.
     */
    private var filterStartDate = ""
    private var filterEndDate = ""

    /**
     * Locale.ROOT keeps digits ASCII so text order of these strings matches calendar order, e.g.
     * "2023-09-30" < "2023-10-01".
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    private val displayFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics)
        title = "Analytics"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        spinnerBulb = findViewById(R.id.spinnerBulb)
        btnSelectDate = findViewById(R.id.btnSelectDate)
        btnToday = findViewById(R.id.btnToday)
        btnWeek = findViewById(R.id.btnWeek)
        tvSelectedDate = findViewById(R.id.tvSelectedDate)
        tvTotalTime = findViewById(R.id.tvTotalTime)
        tvSessions = findViewById(R.id.tvSessions)
        progressBar = findViewById(R.id.progressBar)
        tvNoData = findViewById(R.id.tvNoData)
        rvSessions = findViewById(R.id.rvSessions)

        userId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
        database = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com/").reference

        // The adapter must exist before any loadHistory call notifies it. setTodayFilter runs
        // right after the asynchronous bulb fetch starts, so the filter dates are already set when
        // that fetch selects the first bulb.
        setupRecycler()
        loadBulbs()
        setTodayFilter()

        btnToday.setOnClickListener { setTodayFilter() }
        btnWeek.setOnClickListener { setWeekFilter() }
        btnSelectDate.setOnClickListener { showDatePicker() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun setupRecycler() {
        sessionAdapter = SessionAdapter(sessionList)
        rvSessions.layoutManager = LinearLayoutManager(this)
        rvSessions.adapter = sessionAdapter
    }

    private fun setTodayFilter() {
        val today = dateFormat.format(Date())
        filterStartDate = today
        filterEndDate = today
        tvSelectedDate.text = "\uD83D\uDCC5 Today: ${displayFormat.format(Date())}"
        // On first launch no bulb is chosen yet, so this only records the dates.
        if (selectedBulbId.isNotEmpty()) loadHistory()
    }

    private fun setWeekFilter() {
        val cal = Calendar.getInstance()
        filterEndDate = dateFormat.format(cal.time)
        // Start is seven days back; with inclusive bounds the range covers today plus the seven
        // previous dates.
        cal.add(Calendar.DAY_OF_YEAR, -7)
        filterStartDate = dateFormat.format(cal.time)
        tvSelectedDate.text = "\uD83D\uDCC5 Last 7 days"
        if (selectedBulbId.isNotEmpty()) loadHistory()
    }

    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        // The picker's month is zero-based, as Calendar.set expects, so it is passed through
        // unchanged. The dialog opens on today's date.
        DatePickerDialog(this, { _, year, month, day ->
            cal.set(year, month, day)
            val d = dateFormat.format(cal.time)
            filterStartDate = d
            filterEndDate = d
            tvSelectedDate.text = "\uD83D\uDCC5 ${displayFormat.format(cal.time)}"
            if (selectedBulbId.isNotEmpty()) loadHistory()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun loadBulbs() {
        database.child("users").child(userId).child("bulbs")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    bulbList.clear()
                    for (snap in snapshot.children) {
                        // Entries without an id or with a non-string id are skipped, so they never
                        // appear in the spinner.
                        if (!snap.hasChild("id")) continue
                        val id = snap.child("id").getValue(String::class.java) ?: continue
                        val name = snap.child("name").getValue(String::class.java) ?: ""
                        val ip = snap.child("ipAddress").getValue(String::class.java) ?: ""
                        val deviceId = snap.child("deviceId").getValue(String::class.java) ?: ""
                        bulbList.add(Bulb(id, name, ip, deviceId))
                    }
                    val adapter = ArrayAdapter(
                        this@AnalyticsActivity,
                        android.R.layout.simple_spinner_item,
                        bulbList.map { it.name }
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinnerBulb.adapter = adapter
                    spinnerBulb.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
                            selectedBulbId = bulbList[pos].id
                            loadHistory()
                        }
                        override fun onNothingSelected(p: AdapterView<*>) {}
                    }
                    // Selects the first bulb so history shows without user input; with no bulbs
                    // the history stays empty.
                    if (bulbList.isNotEmpty()) {
                        selectedBulbId = bulbList[0].id
                        loadHistory()
                    }
                }
                override fun onCancelled(error: DatabaseError) {}
            })
    }

    fun loadHistory() {
        // Returns without a fetch or UI change when no bulb is chosen or no filter date is set.
        if (selectedBulbId.isEmpty() || filterStartDate.isEmpty()) return
        progressBar.visibility = View.VISIBLE
        tvNoData.visibility = View.GONE
        // Clearing before the fetch removes the previous bulb's or range's rows while loading.
        sessionList.clear()
        sessionAdapter.notifyDataSetChanged()

        database.child("users").child(userId).child("bulbs").child(selectedBulbId).child("history")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    progressBar.visibility = View.GONE
                    // Cleared again so the list is rebuilt only from this snapshot.
                    sessionList.clear()
                    for (snap in snapshot.children) {
                        val sessionId = snap.key ?: continue
                        // Sessions without a string date are dropped, since they can't be placed
                        // in the range.
                        val date = snap.child("date").getValue(String::class.java) ?: continue
                        val status = snap.child("status").getValue(String::class.java) ?: ""

                        // Only completed sessions inside the selected date range
                        if (date < filterStartDate || date > filterEndDate) continue
                        if (status != "complete") continue

                        val onTime = snap.child("onTime").getValue(Long::class.java) ?: 0L
                        val offTime = snap.child("offTime").getValue(Long::class.java) ?: 0L
                        // A missing onTime, offTime or duration becomes 0 instead of skipping the
                        // session.
                        val duration = snap.child("duration").getValue(Int::class.java) ?: 0

                        sessionList.add(Session(sessionId, onTime, offTime, duration, date, status))
                    }
                    // Newest start time first; sessions with a missing onTime (0) sort last.
                    sessionList.sortByDescending { it.onTime }
                    updateSummary()
                    sessionAdapter.notifyDataSetChanged()
                    // The no-data message appears only after a successful fetch that yields no
                    // matching sessions.
                    if (sessionList.isEmpty()) tvNoData.visibility = View.VISIBLE
                }
                override fun onCancelled(error: DatabaseError) {
                    // On failure the spinner hides and the list stays as cleared before the fetch.
                    progressBar.visibility = View.GONE
                }
            })
    }

    /**
     * Treats duration as seconds and drops leftover seconds: 5430 gives 1h (5430/3600) and 30m
     * (1830/60).
     */
    private fun updateSummary() {
        var totalSeconds = 0
        for (s in sessionList) totalSeconds += s.duration
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        tvTotalTime.text = "${hours}h ${minutes}m"
        tvSessions.text = sessionList.size.toString()
    }
}
