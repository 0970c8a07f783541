/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. The list hands
 * each touch to onInterceptTouchEvent, which feeds it to a GestureDetector only while a child lies
 * under the finger and a listener is set. A completed single tap is reported as a click at once,
 * and a long press is reported later from the detector's own callback. Touches are never consumed,
 * so scrolling keeps working.
 */
package app.search;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemClickListener listener;

    GestureDetector gestureDetector;

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView,
                                 ItemClickListener itemListener) {
        listener = itemListener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report the tap on finger-up,
                // which is what fires onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null)
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null && gestureDetector.onTouchEvent(e))
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        // Returning false leaves the gesture with the RecyclerView.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) { }

    public interface ItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int pos);
    }
}
