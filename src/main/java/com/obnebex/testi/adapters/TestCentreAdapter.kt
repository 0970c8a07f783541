/*
 * Lists plain strings in a RecyclerView, one row per string, where tapping a row's delete icon
 * hands that row's position to an OnItemClickListener. Holders are built from
 * list_item_test_centre and look up their views once. Each bind then sets the row's text and
 * replaces the delete click handler.
 */
package com.obnebex.testi.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.obnebex.testi.R

class TestCentreAdapter(private val context: Context, private val items: List<String>, private val onDeleteClickListener: OnItemClickListener) : RecyclerView.Adapter<TestCentreAdapter.CentreViewHolder>() {

    private var layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CentreViewHolder {
        val view = layoutInflater.inflate(R.layout.list_item_test_centre, parent, false)
        return CentreViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CentreViewHolder, position: Int) {
        with(items[position]) {
            holder.bind(this, position)
        }
        // The handler is reattached on every bind, so a recycled row reports the position it was
        // last bound to rather than an earlier one.
        holder.deleteView?.setOnClickListener {
            onDeleteClickListener.onItemClick(position)
        }
    }

    class CentreViewHolder(view: View?) : RecyclerView.ViewHolder(view) {

        private var nameView: TextView? = view?.findViewById(R.id.nameView)
        var deleteView: ImageView? = view?.findViewById(R.id.deleteView)

        fun bind(location: String, position: Int) {
            nameView?.text = location
        }
    }
}
