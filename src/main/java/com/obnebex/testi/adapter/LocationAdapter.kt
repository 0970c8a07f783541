/*
 * Shows one Location as a section of a sectioned RecyclerView. The header holds the location's
 * name, and each row splits one entry of its dates list into a date text and a time text. An empty
 * list gets a single placeholder row instead. On binding, the section first lets ItemViewHolder
 * write the row's texts, then reads them back through its accessors to build the string it hands
 * to LocationCallback when the row is tapped.
 */
package com.obnebex.testi.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnebex.testi.R
import com.obnebex.testi.data.Location
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection

class LocationAdapter(
    private val location: Location,
    private val onClickListener: LocationCallback
) :
    StatelessSection(SectionParameters.builder().apply {
        itemResourceId(R.layout.list_item_test_item)
        headerResourceId(R.layout.list_item_test_header)
    }.build()) {

    override fun getContentItemsTotal(): Int {
        // An empty list still counts as one row, so the placeholder message is bound at position
        // 0.
        return if (location.dates.isEmpty()) {
            1
        } else {
            location.dates.size
        }
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        if (holder is HeaderViewHolder) {
            holder.bindTitle(location.name)
        }
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder is ItemViewHolder) {
            // This call must come first, because the lines below read back the texts it has just
            // written.
            holder.bindLocation(location, position)
            val date = holder.getDateView()?.text.toString()
            val time = holder.getTimeView()?.text.toString()
            var dateText: String? = null
            if (date != null && time != null) {
                // The two texts are joined with no separator because the date text already ends in
                // a space. For "12 Mar 10:30am" the joined text is "12 Mar 10:30 am", which
                // becomes "12 Mar 10:30" once the suffix is dropped.
                dateText = (date + time).removeSuffix(" am").removeSuffix(" pm")
            }
            // dateText is captured at bind time, so the callback receives the text shown when the
            // row was bound.
            holder.itemView.setOnClickListener { onClickListener.onLocationSelected(location, dateText) }
        }
    }

    override fun getHeaderViewHolder(view: View?): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun getItemViewHolder(view: View?): RecyclerView.ViewHolder {
        return ItemViewHolder(view)
    }

    class HeaderViewHolder(view: View?) :
        RecyclerView.ViewHolder(view!!) {

        /**
         * The title is set only when the header's root view is itself a TextView.
         */
        fun bindTitle(title: String) {
            val view = itemView
            if (view is TextView) {
                view.text = title
            }
        }
    }

    class ItemViewHolder(view: View?) :
        RecyclerView.ViewHolder(view!!) {
        /**
         * These lookups are nullable, so a layout without one of these ids simply skips the writes
         * to that view.
         */
        private val dateView: TextView? = itemView.findViewById(R.id.itemDate)
        private val timeView: TextView? = itemView.findViewById(R.id.itemTime)
        private val dividerView: View? = itemView.findViewById(R.id.divider)

        fun bindLocation(location: Location, position: Int) {
            // The placeholder row clears the time text and leaves the divider as it was.
            if (position == 0 && location.dates.isEmpty()) {
                dateView?.text = "No available tests."
                timeView?.text = null

                return
            }
            val date = location.dates[position]

            if (!TextUtils.isEmpty(date)) {
                val dateArray = date.split(" ")
                // This keeps every token but the last. joinToString still writes the separator
                // before the cut, so "12 Mar 10:30am" gives "12 Mar " with a trailing space.
                val dateString = dateArray.joinToString(" ", limit = dateArray.size - 1, truncated = "")

                dateView?.text = dateString
                // Separates the two-character suffix of the last token with a space
                timeView?.text = "${dateArray.last().substring(0, dateArray.last().length - 2)} ${dateArray.last().substring(dateArray.last().length - 2, dateArray.last().length)}"
            } else {
                dateView?.text = null
                timeView?.text = null
            }

            // The divider appears under every row except the one for the last date.
            if (position != location.dates.size - 1) {
                dividerView?.visibility = View.VISIBLE
            } else {
                dividerView?.visibility = View.GONE
            }
        }

        fun getDateView(): TextView? {
            return dateView
        }

        fun getTimeView(): TextView? {
            return timeView
        }
    }
}
