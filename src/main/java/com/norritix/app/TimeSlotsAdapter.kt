/*
 * Shows TimeSlot entries as item_time_slot rows, each with a slot label, its on and off strings,
 * and edit and delete buttons. Clicks hand the bound slot to the caller's callbacks, so the caller
 * makes any change to the list and refreshes the adapter.
 */
package com.norritix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TimeSlotsAdapter(
    private val timeSlots: List<TimeSlot>,
    private val onEditClick: (TimeSlot) -> Unit,
    private val onDeleteClick: (TimeSlot) -> Unit
) : RecyclerView.Adapter<TimeSlotsAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSlotNumber: TextView = view.findViewById(R.id.tvSlotNumber)
        val tvOnTime: TextView = view.findViewById(R.id.tvOnTime)
        val tvOffTime: TextView = view.findViewById(R.id.tvOffTime)
        val btnEdit: Button = view.findViewById(R.id.btnEdit)
        val btnDelete: Button = view.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_time_slot, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val slot = timeSlots[position]
        // The label comes from the position, not the slot id, so position 0 shows Slot 1 and
        // numbers shift after a deletion.
        holder.tvSlotNumber.text = "Slot ${position + 1}"
        holder.tvOnTime.text = "ON: ${slot.onTime}"
        holder.tvOffTime.text = "OFF: ${slot.offTime}"

        // Listeners are set on every bind, so a recycled row reports the slot it now shows rather
        // than an earlier one.
        holder.btnEdit.setOnClickListener { onEditClick(slot) }
        holder.btnDelete.setOnClickListener { onDeleteClick(slot) }
    }

    override fun getItemCount() = timeSlots.size
}
