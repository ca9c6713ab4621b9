package com.norritix.app

import android.app.AlarmManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.time.Duration
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val database: DatabaseReference
    get() = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com/").reference

/** Registers and signs in a new user, so that each test has a tree of its own; returns the uid. */
fun signInNewUser(): String {
    FirebaseAuth.getInstance().createUserWithEmailAndPassword("${UUID.randomUUID()}@test.example", "secret1")
    return FirebaseAuth.getInstance().currentUser!!.uid
}

/** The alarms set so far, as Robolectric's AlarmManager holds them. */
val scheduledAlarms
    get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms

fun bulbsOf(uid: String): DatabaseReference = database.child("users").child(uid).child("bulbs")

fun <T> read(ref: DatabaseReference, type: Class<T>): T? = ref.get().result.getValue(type)

/** Runs the main looper, [step] of fake time at a time, until [done] holds; other threads work meanwhile. */
fun waitUntil(step: Duration = Duration.ZERO, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The rows a RecyclerView shows, laid out on a tall screen. */
fun rows(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(10_000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 10_000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
