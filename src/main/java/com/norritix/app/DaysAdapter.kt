/*
 * Shows one row per day in a RecyclerView, pairing dayNames and dayKeys by position and looking up
 * each day's enabled flag and time slots by key. The enabled map is shared and written directly by
 * each row's switch. Slot rows are rebuilt on every bind from dayTimeSlots. Adding, removing and
 * editing slots are only reported through the callbacks as a day key and slot index, and the
 * adapter never changes the slot lists itself, so new slot data appears only when rows are bound
 * again.
 */
package com.norritix.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class DaysAdapter(
    private val dayNames: List<String>,
    private val dayKeys: List<String>,
    private val dayEnabled: MutableMap<String, Boolean>,
    private val dayTimeSlots: Map<String, List<TimeSlot>>,
    private val onAddSlot: (String) -> Unit,
    private val onRemoveSlot: (String, Int) -> Unit,
    private val onEditOnTime: (String, Int) -> Unit,
    private val onEditOffTime: (String, Int) -> Unit
) : RecyclerView.Adapter<DaysAdapter.DayViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_day_schedule, parent, false)
        return DayViewHolder(view)
    }

    override fun getItemCount() = dayNames.size

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        val key = dayKeys[position]
        val name = dayNames[position]
        // A day key with no entry in dayTimeSlots binds as a day with no slots.
        val slots = dayTimeSlots[key] ?: mutableListOf()

        holder.tvDayName.text = name
        // The holder may be recycled from another day, so its old listener is cleared first;
        // otherwise setting isChecked here would fire it and write this state under the previous
        // day's key.
        holder.switchDay.setOnCheckedChangeListener(null)
        holder.switchDay.isChecked = dayEnabled[key] ?: false

        holder.switchDay.setOnCheckedChangeListener { _, isChecked ->
            dayEnabled[key] = isChecked
            // Turning on a day that has no slots asks for a first slot instead of revealing an
            // empty container; in that branch visibility is left unchanged until the row is bound
            // again, and the request is queued on the row's UI thread with post.
            if (isChecked && slots.isEmpty()) {
                holder.itemView.post {
                    onAddSlot(key)
                }
            } else {
                holder.containerSlots.visibility = if (isChecked) View.VISIBLE else View.GONE
                holder.btnAddSlot.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
        }

        // Rows left from an earlier bind, possibly for a different day, are dropped before this
        // day's slots are added.
        holder.containerSlots.removeAllViews()
        slots.forEachIndexed { index, slot ->
            val slotView = LayoutInflater.from(holder.itemView.context)
                .inflate(R.layout.item_day_slot, holder.containerSlots, false)
            val btnOn = slotView.findViewById<Button>(R.id.btnOnTime)
            val btnOff = slotView.findViewById<Button>(R.id.btnOffTime)
            val btnRemove = slotView.findViewById<ImageButton>(R.id.btnRemoveSlot)

            btnOn.text = "ON: ${slot.onTime}"
            btnOff.text = "OFF: ${slot.offTime}"

            // Each row's listeners capture its own index, so each button reports its own slot
            // position to the callbacks.
            btnOn.setOnClickListener { onEditOnTime(key, index) }
            btnOff.setOnClickListener { onEditOffTime(key, index) }
            btnRemove.setOnClickListener { onRemoveSlot(key, index) }

            holder.containerSlots.addView(slotView)
        }

        // Comparing with true treats a missing key as disabled, matching the switch state set
        // above.
        holder.containerSlots.visibility = if (dayEnabled[key] == true) View.VISIBLE else View.GONE
        holder.btnAddSlot.visibility = if (dayEnabled[key] == true) View.VISIBLE else View.GONE
        holder.btnAddSlot.setOnClickListener { onAddSlot(key) }
    }

    /**
     * Inner class; each holder looks up its views once and keeps them for every later bind.
     */
    inner class DayViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDayName: TextView = view.findViewById(R.id.tvDayName)
        val switchDay: Switch = view.findViewById(R.id.switchDay)
        val containerSlots: LinearLayout = view.findViewById(R.id.containerSlots)
        val btnAddSlot: Button = view.findViewById(R.id.btnAddSlot)
    }
}
