/*
 * Switches a bulb on or off when a scheduled alarm broadcast arrives, then arms the same alarm
 * again for a day later. onReceive takes the bulb, action and user from the intent extras and
 * holds a partial wake lock plus a goAsync result while a background coroutine does the work. The
 * coroutine reads the bulb's ipAddress from Realtime Database, tries the bulb directly over HTTP,
 * and writes a command node when that fails. It then records the on state and time, posts a
 * notification and reschedules. The finally block releases both held resources.
 */
package com.norritix.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class BulbAlarmReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_BULB_ID = "bulbId"
        const val EXTRA_ACTION = "action"
        const val EXTRA_USER_ID = "userId"
        const val EXTRA_REQUEST_CODE = "requestCode"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing bulb id or action returns before goAsync or the wake lock, so there is nothing
        // to release.
        val bulbId = intent.getStringExtra(EXTRA_BULB_ID) ?: return
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        // An explicit user extra wins over whoever is signed in; if both are absent, the check
        // further down ends the broadcast.
        val userId = intent.getStringExtra(EXTRA_USER_ID)
            ?: FirebaseAuth.getInstance().currentUser?.uid

        Log.d("BulbAlarmReceiver", "🔔 Alarm: $action for $bulbId")

        // Lets the work outlive onReceive; finish must run exactly once on every path, at the
        // early return and in finally.
        val pendingResult = goAsync()

        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NorriTix::AlarmWakeLock")
        // Timed acquire, so the lock drops by itself after 60 seconds even if release is never
        // reached.
        wl.acquire(60 * 1000L)

        // The coroutine never starts on this path, so the lock and pending result are released
        // here instead.
        if (userId == null) {
            if (wl.isHeld) wl.release()
            pendingResult.finish()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebaseio.com/")
                val bulbRef = db.reference.child("users").child(userId).child("bulbs").child(bulbId)

                val ipSnap = bulbRef.child("ipAddress").get().await()
                // A missing or non-string value becomes empty, which skips the HTTP attempt.
                val ipAddress = ipSnap.getValue(String::class.java) ?: ""

                val usedHttp = if (ipAddress.isNotEmpty()) {
                    tryHttp(ipAddress, action)
                } else false

                // Fall back to a Firebase command when the bulb can't be reached directly
                if (!usedHttp) {
                    bulbRef.child("command").setValue(action).await()
                    Log.d("BulbAlarmReceiver", "✅ Firebase command: $action")
                }

                // Stores true only when the action is exactly "on"; any other action stores false.
                bulbRef.updateChildren(hashMapOf<String, Any>(
                    "on" to (action == "on"),
                    "lastUsed" to System.currentTimeMillis()
                )).await()

                withContext(Dispatchers.Main) {
                    showNotification(context, action)
                }

                // Reached only when every earlier step completed; an exception jumps to the catch,
                // and no new alarm is set.
                rescheduleAlarm(context, intent, bulbId, action, userId)

            } catch (e: Exception) {
                Log.e("BulbAlarmReceiver", "Error: ${e.message}")
            } finally {
                if (wl.isHeld) wl.release()
                pendingResult.finish()
            }
        }
    }

    private fun tryHttp(ip: String, action: String): Boolean {
        return try {
            val client = OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS).build()
            val response = client.newCall(Request.Builder().url("http://$ip/$action").build()).execute()
            val ok = response.isSuccessful
            response.close()
            ok
        } catch (_: Exception) { false }
    }

    private fun rescheduleAlarm(context: Context, originalIntent: Intent, bulbId: String, action: String, userId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Falls back to 0 when the firing intent carried no request code.
        val requestCode = originalIntent.getIntExtra(EXTRA_REQUEST_CODE, 0)
        val intent = Intent(context, BulbAlarmReceiver::class.java).apply {
            putExtra(EXTRA_BULB_ID, bulbId)
            putExtra(EXTRA_ACTION, action)
            putExtra(EXTRA_USER_ID, userId)
            putExtra(EXTRA_REQUEST_CODE, requestCode)
        }
        // The alarm's own request code, so this replaces the alarm that fired and the schedule
        // screens can still cancel it; FLAG_UPDATE_CURRENT replaces its extras.
        val pending = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // One day after now, so processing delay shifts each later run.
        val nextDay = System.currentTimeMillis() + AlarmManager.INTERVAL_DAY
        // Failures such as a refused exact-alarm request are only logged.
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextDay, pending)
        } catch (e: Exception) {
            Log.e("BulbAlarmReceiver", "Reschedule failed", e)
        }
    }

    private fun showNotification(context: Context, action: String) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist from Android O on; re-creating an existing channel does
            // not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel("bulb_schedule", "Bulb Schedule",
                        NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            val emoji = if (action == "on") "💡" else "🌙"
            val notification = NotificationCompat.Builder(context, "bulb_schedule")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Smart Bulb Schedule")
                .setContentText("$emoji Bulb turned ${action.uppercase()}")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            // Ids come from the action text, so a new "on" notice replaces the previous "on" one,
            // while "on" and "off" notices stay separate.
            nm.notify(action.hashCode(), notification)
        } catch (e: Exception) {
            Log.e("BulbAlarmReceiver", "Notification error", e)
        }
    }
}
