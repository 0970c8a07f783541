/*
 * Renders one Location as a header plus one row per date string inside a sectioned RecyclerView
 * adapter, with a placeholder row when the location has no dates. Item binding splits each date
 * string into a date part and a time part. The click handler rebuilds a date string from the two
 * shown texts and passes it, with the Location, to OnLocationClickListener.
 */
package com.obnebex.testi.adapters

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.obnebex.testi.R
import com.obnebex.testi.data.Location
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class TestSection(private val location: Location, private val onClickListener: OnLocationClickListener) :
    StatelessSection(SectionParameters.builder()
        .itemResourceId(R.layout.list_item_test_item)
        .headerResourceId(R.layout.list_item_test_header)
        .build()) {

    /**
     * Reports one row for an empty list so that ItemViewHolder.bind can show its placeholder at
     * position 0.
     */
    override fun getContentItemsTotal(): Int {
        if (location.dates.isEmpty()) {
            return 1
        }
        return location.dates.size
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is ItemViewHolder) {
            holder.bind(location, position)
            val itemDate = holder.itemDate?.text.toString()
            val itemTime = holder.itemTime?.text.toString()
            // The string is rebuilt from the shown texts: "Sat 3 Mar 9:15am" displays as "Sat 3
            // Mar " and "9:15 am", so this gives "Sat 3 Mar 9:15". The placeholder row yields "No
            // available tests." here, and its click still fires.
            val testDate = if (itemDate != null && itemTime != null) {
                (itemDate + itemTime).removeSuffix(" am").removeSuffix(" pm")
            } else {
                null
            }
            holder.itemView.setOnClickListener {
                onClickListener.onLocationItemClick(location, testDate)
            }
        }
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        if (holder is HeaderViewHolder) {
            holder.bind(location.name)
        }
    }

    class HeaderViewHolder(view: View?) : RecyclerView.ViewHolder(view) {

        fun bind(title: String) {
            // The title is only shown when the header layout's root view is itself a TextView.
            if (itemView is TextView) {
                (itemView as TextView).text = title
            }
        }
    }

    class ItemViewHolder(view: View?) : RecyclerView.ViewHolder(view) {

        var itemDate: TextView? = view?.findViewById(R.id.itemDate)
        var itemTime: TextView? = view?.findViewById(R.id.itemTime)
        var itemDivier: View? = view?.findViewById(R.id.divider)

        @SuppressLint("SetTextI18n")
        fun bind(location: Location, position: Int) {
            if (position == 0 && location.dates.size == 0) {
                itemDate?.text = "No available tests."
                itemTime?.text = null
                return
            }

            val date = location.dates.get(position)
            if (!TextUtils.isEmpty(date)) {
                val list = date.split(" ")
                // joinToString with a limit still appends the separator before the cut, so every
                // token but the last is kept with a trailing space, e.g. "Sat 3 Mar ". That space
                // is what separates the date from the time in the click handler's concatenated
                // string.
                itemDate?.text = list.joinToString(separator = " ", limit = list.size - 1, truncated = "")
                // The last token holds the time with its two-letter am/pm suffix attached
                itemTime?.text = list[list.size - 1].substring(0, list[list.size - 1].length - 2) + " " + list[list.size - 1].substring(list[list.size - 1].length - 2, list[list.size - 1].length)
            } else {
                itemDate?.text = null
                itemTime?.text = null
            }

            // Hides the divider under the last date row only.
            if (position != location.dates.size - 1) {
                itemDivier?.visibility = View.VISIBLE
            } else {
                itemDivier?.visibility = View.GONE
            }

        }
    }
}
