/*
 * Shows a dialog with a text field above a list of strings and narrows the list as the user types.
 * Callers build it with create and then show it. onCreate inflates the layout, binds the views,
 * wires the adapter and touch listener, and then attaches the text watcher, in that order because
 * each step uses what the one before set up. Each edit runs the adapter's ItemFilter, whose result
 * replaces the visible list. A tap on a row passes that row's string to the SelectListener and
 * closes the dialog.
 */
package app.search;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SearchDialog extends AlertDialog implements RecyclerTouchListener.ItemClickListener {

    private SelectListener listener;
    private ArrayList<String> items;
    private Context context;
    private ListAdapter adapter;
    private RecyclerView recyclerView;
    private EditText searchInput;

    private SearchDialog(Context context, ArrayList<String> items, SelectListener listener) {
        super(context);

        this.items = items;
        this.context = context;
        this.listener = listener;

    }

    /**
     * The constructor is private, so this factory is the only way to build the dialog; the list is
     * kept as given, not copied.
     */
    public static SearchDialog create(Context context, ArrayList<String> items, SelectListener listener) {
        return new SearchDialog(context, items, listener);
    }

    /**
     * AlertDialog sets FLAG_ALT_FOCUSABLE_IM on its window, which keeps the soft keyboard from
     * opening for an EditText in custom content; clearing it lets the search field take input.
     */
    @SuppressWarnings("ConstantConditions")
    private void clearWindowFlags() {
        if (getWindow() != null)
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        adapter = new ListAdapter(context, items);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        recyclerView = findViewById(ViewIds.recyclerView);
        searchInput = findViewById(ViewIds.searchInput);
    }

    private void setupSearchWatcher() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit; Filter matches off the main thread and hands the result to
                // publishResults back on it.
                adapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes the adapter's current, filtered list, so getItem resolves it against
        // what is on screen, not the full list.
        listener.onItemSelected(adapter.getItem(position));
        dismiss();
    }

    @Override
    public void onItemLongClick(View view, int position) { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before bindViews, since findViewById looks inside it, and the
        // adapter must exist before setupSearchWatcher uses it.
        setContentView(LayoutIds.dialogLayout);
        clearWindowFlags();
        bindViews();
        setupRecyclerView();
        setupSearchWatcher();
    }

    private class ItemFilter extends Filter {

        private ArrayList<String> items;
        private ListAdapter adapter;

        ItemFilter(ArrayList<String> items, ListAdapter adapter) {
            this.items = items;
            this.adapter = adapter;
        }

        /**
         * Matches by substring, ignoring case, using the default locale's lower case: typing "ap"
         * keeps "Apple" and "Grape" but drops "Pear". An empty query returns the full list itself
         * rather than a copy.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (TextUtils.isEmpty(constraint)) {
                results.count = items.size();
                results.values = items;
            } else {
                constraint = constraint.toString().toLowerCase();
                ArrayList<String> filteredList = new ArrayList<>();
                for (String str : items)
                    if (str.toLowerCase().contains(constraint))
                        filteredList.add(str);

                results.count = filteredList.size();
                results.values = filteredList;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread, so swapping the adapter's list and notifying here is where
            // the visible rows change.
            adapter.updateItems((ArrayList<String>) results.values);
        }
    }

    /**
     * Keeps two references: items is what is shown and is swapped on each filter result, while
     * allItems always holds the list given at creation and is what every query searches.
     */
    class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder>
            implements Filterable {

        private Context context;
        private ItemFilter filter;
        private ArrayList<String> items;
        private ArrayList<String> allItems;

        ListAdapter(Context context, ArrayList<String> items) {
            this.context = context;
            this.items = items;
            this.allItems = items;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(
                    LayoutIds.itemLayout, viewGroup, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder itemHolder, int position) {
            itemHolder.titleText.setText(getItem(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            // Created once and reused; it is bound to allItems, so a later query never searches an
            // already filtered list.
            if (filter == null)
                return filter = new ItemFilter(allItems, this);
            return filter;
        }

        void updateItems(ArrayList<String> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        String getItem(int position) {
            return items.get(position);
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            TextView titleText;

            ItemHolder(View view) {
                super(view);
                titleText = view.findViewById(ViewIds.itemText);
            }
        }
    }

    public interface SelectListener {
        void onItemSelected(String item);
    }
}
