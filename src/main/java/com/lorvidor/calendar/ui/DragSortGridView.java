/*
 * GridView that lets the user drag an item onto another to reorder them. A long press sets
 * dragPosition. While it is set, move events shift that item's view by the finger's offset from
 * the press point and are kept from the grid. Lifting the finger clears the offsets, cancels the
 * grid's own touch handling and reports the drop through ReorderListener. downX and downY, taken
 * on every down event, tie the phases together.
 */
package com.lorvidor.calendar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A GridView whose items can be dragged: a long press reports onItemLongClick and picks the item
 * up, the item follows the finger, and lifting it over another item reports
 * onReorder(from, to). Empty adapter entries (null, such as an add tile) are not picked up.
 */
public class DragSortGridView extends GridView {

    public interface ReorderListener {
        void onReorder(int from, int to);

        void onItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    private ReorderListener reorderListener;
    /**
     * Adapter position of the item being dragged, or INVALID_POSITION when no drag is under way.
     */
    private int dragPosition = INVALID_POSITION;
    private float downX;
    private float downY;

    public DragSortGridView(Context context) {
        this(context, null);
    }

    public DragSortGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (reorderListener != null) {
                    reorderListener.onItemLongClick(parent, view, position, id);
                }
                // The listener may have changed the adapter (e.g. dropped the add tile).
                if (position < getCount() && getItemAtPosition(position) != null) {
                    dragPosition = position;
                }
                // Consuming the long press keeps the grid from treating the same touch as a click.
                return true;
            }
        });
    }

    public void setOnReorderingListener(ReorderListener listener) {
        this.reorderListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    // Child views are indexed from the first visible item, so the view may be null
                    // once the item scrolls out of sight.
                    View dragged = getChildAt(dragPosition - getFirstVisiblePosition());
                    if (dragged != null) {
                        dragged.setTranslationX(ev.getX() - downX);
                        dragged.setTranslationY(ev.getY() - downY);
                    }
                    // Returning without calling super keeps the grid from scrolling or pressing
                    // items during the drag.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    int from = dragPosition;
                    // Cleared first, so the next move event is handled as a normal touch again.
                    dragPosition = INVALID_POSITION;
                    // Every visible child is reset, which also covers the view that was moved.
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).setTranslationX(0);
                        getChildAt(i).setTranslationY(0);
                    }
                    // The grid's own press handling ends here too.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    // A copy is cancelled, so the event passed in keeps its own action for the
                    // checks below; the copy is recycled after use.
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                    // Nothing is reported for a cancelled gesture or for a drop off the items, on
                    // the same item or on an empty (null) entry; dropping item 2 on item 5 calls
                    // onReorder(2, 5).
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != INVALID_POSITION
                            && to != from && getItemAtPosition(to) != null
                            && reorderListener != null) {
                        reorderListener.onReorder(from, to);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
