/*
 * Shows a fixed list of Session records as item_session rows in a RecyclerView. onCreateViewHolder
 * inflates a row, and the holder looks up its four text views once. onBindViewHolder then fills
 * them for each position. Each row shows the on and off times as 12-hour clock text, the date
 * string as stored, and a compact duration.
 */
package com.norritix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SessionAdapter(private val sessions: List<Session>) : RecyclerView.Adapter<SessionAdapter.SessionViewHolder>() {

    /**
     * One formatter is shared by every row and follows the device locale; it is only used inside
     * bind calls.
     */
    private val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())

    inner class SessionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvOnTime: TextView = view.findViewById(R.id.tvOnTime)
        val tvOffTime: TextView = view.findViewById(R.id.tvOffTime)
        val tvDuration: TextView = view.findViewById(R.id.tvDuration)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false)
        return SessionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SessionViewHolder, position: Int) {
        val session = sessions[position]

        // Session times are seconds and Date needs milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        val onTime = Date(session.onTime * 1000)
        val offTime = Date(session.offTime * 1000)

        holder.tvOnTime.text = "🟢 ON: ${timeFormat.format(onTime)}"
        holder.tvOffTime.text = "🔴 OFF: ${timeFormat.format(offTime)}"
        holder.tvDate.text = "📅 ${session.date}"

        // Format duration
        val hours = session.duration / 3600
        val minutes = (session.duration % 3600) / 60
        val seconds = session.duration % 60

        // Shows the two largest units: 3725 s is 1h 2m 5s and shows 1h 2m, 125 s shows 2m 5s, and
        // 45 s shows 45s.
        holder.tvDuration.text = when {
            hours > 0 -> "⏱️ ${hours}h ${minutes}m"
            minutes > 0 -> "⏱️ ${minutes}m ${seconds}s"
            else -> "⏱️ ${seconds}s"
        }
    }

    override fun getItemCount() = sessions.size
}
