/*
 * Runs as a foreground service that shows a low-priority ongoing notification. onStartCommand
 * promotes it on every start and returns START_STICKY, so the system recreates it after killing
 * it. createNotification registers its channel on Android O and above before building the notice.
 * Binding is not supported.
 */
package com.norritix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class BulbScheduleService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The fixed id 1001 makes repeated starts update one notification rather than stacking new
        // ones.
        startForeground(1001, createNotification())
        return START_STICKY
    }

    private fun createNotification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "bulb_service", "Bulb Schedule Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Keeps schedule running in background" }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, "bulb_service")
            .setContentTitle("Smart Bulb")
            .setContentText("Schedule is active 💡")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
