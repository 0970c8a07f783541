/*
 * Lists plain strings, one row each with a name and a delete icon, and reports a tap on a row's
 * delete icon to IndexCallback with that row's position. Views come from the list_item_test_centre
 * layout, inflated through the context's layout inflater service.
 */
package com.obnebex.testi.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obnebex.testi.R

class TestCentreAdapter(
    private val context: Context,
    private val items: List<String>,
    private val onDeleteClickListener: IndexCallback
) : RecyclerView.Adapter<TestCentreAdapter.TestCentreViewHolder>() {

    private val inflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: TestCentreViewHolder, position: Int
    ) {
        holder.bindName(items[position], position)
        // The listener is replaced on every bind, so a recycled holder reports the position of the
        // item it now shows, as captured at bind time.
        holder.getDeleteView()?.setOnClickListener { onDeleteClickListener.onPositionSelected(position) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TestCentreViewHolder {
        return TestCentreViewHolder(
            inflater.inflate(R.layout.list_item_test_centre, parent, false)
        )
    }

    class TestCentreViewHolder(view: View?) :
        RecyclerView.ViewHolder(view!!) {
        private val nameView: TextView? = itemView.findViewById(R.id.nameView)
        private val deleteView: ImageView? = itemView.findViewById(R.id.deleteView)

        /**
         * Only the name text is set here; the adapter attaches the delete listener itself.
         */
        fun bindName(location: String, position: Int) {
            nameView?.text = location
        }

        fun getDeleteView(): ImageView? {
            return deleteView
        }
    }
}
