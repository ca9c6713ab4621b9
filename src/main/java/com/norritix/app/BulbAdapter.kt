/*
 * Shows bulbs as rows with name, IP and a status line, and passes each button press back to
 * callbacks supplied by the owner. The adapter works on the caller's mutable list itself;
 * updateBulb swaps in a changed bulb by id and redraws only that row. Each button's listener
 * captures the Bulb bound at that moment.
 */
package com.norritix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BulbAdapter(
    private val bulbs: MutableList<Bulb>,
    private val onControlClick: (Bulb, String) -> Unit,
    private val onScheduleClick: (Bulb) -> Unit,
    private val onDeleteClick: (Bulb) -> Unit
) : RecyclerView.Adapter<BulbAdapter.BulbViewHolder>() {

    class BulbViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvBulbName: TextView = view.findViewById(R.id.tvBulbName)
        val tvBulbIP: TextView = view.findViewById(R.id.tvBulbIP)
        val tvBulbStatus: TextView = view.findViewById(R.id.tvBulbStatus)

        val btnOn: Button = view.findViewById(R.id.btnOn)
        val btnOff: Button = view.findViewById(R.id.btnOff)
        val btnSchedule: Button = view.findViewById(R.id.btnSchedule)
        val btnDelete: Button = view.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BulbViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_bulb, parent, false)
        return BulbViewHolder(view)
    }

    /**
     * Listeners are set again on every bind because holders are recycled; without this a reused
     * row would act on the bulb it showed before.
     */
    override fun onBindViewHolder(holder: BulbViewHolder, position: Int) {
        val bulb = bulbs[position]


        holder.tvBulbName.text = bulb.name
        holder.tvBulbIP.text = "IP: ${bulb.ipAddress}"

        // Status text
        val statusText = if (bulb.isOnline) {
            if (bulb.isOn) "\uD83D\uDFE2 ON" else "\uD83D\uDD34 OFF"
        } else {
            "⚫ OFFLINE"
        }
        holder.tvBulbStatus.text = statusText

        // 🔥 Control ONLY by online (not by isOn)
        val enableControls = bulb.isOnline

        // Delete is not gated, so an offline bulb can still be removed.
        holder.btnOn.isEnabled = enableControls
        holder.btnOff.isEnabled = enableControls
        holder.btnSchedule.isEnabled = enableControls


        holder.btnOn.setOnClickListener { onControlClick(bulb, "on") }
        holder.btnOff.setOnClickListener { onControlClick(bulb, "off") }
        holder.btnSchedule.setOnClickListener { onScheduleClick(bulb) }
        holder.btnDelete.setOnClickListener { onDeleteClick(bulb) }
    }

    override fun getItemCount() = bulbs.size

    /**
     * Matches on id and replaces only the first match; a bulb whose id isn't in the list is
     * ignored, so this never inserts.
     */
    fun updateBulb(bulb: Bulb) {
        val index = bulbs.indexOfFirst { it.id == bulb.id }
        if (index != -1) {
            bulbs[index] = bulb
            notifyItemChanged(index)
        }
    }
}
