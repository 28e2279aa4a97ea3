/*
 * Draws a vertical picker that shows the current item with its neighbours and turns vertical drags
 * into one-item steps. An adapter supplies the item count and texts. setCurrentItem clamps the
 * index, tells the change listeners and redraws, and touch handling calls it once per item height
 * dragged. Scroll listeners hear when a touch starts and when it ends, so callers can wait for the
 * end of a drag before acting on the new value.
 */
package com.galleza.mixermetronome.SpinnerWheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galleza.mixermetronome.SpinnerWheel.adapters.WheelArrayAdapter;

import java.util.ArrayList;

/**
 * Vertical wheel picker: shows the current item between its neighbours. Dragging up by one item's
 * height moves to the next item, dragging down to the previous one.
 */
public class WheelView extends View {

    /**
     * Items drawn at once, centred on the current one: offsets -1, 0 and 1.
     */
    private static final int VISIBLE_ITEMS = 3;

    private WheelArrayAdapter<?> viewAdapter = null;
    private int currentItem = 0;
    private float lastTouchY = 0.0f;
    private boolean scrolling = false;
    private final int itemHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint();
    private final ArrayList<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final ArrayList<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 36 dp per item, so the drag step and the row spacing are the same; at density 2 that is
        // 72 px.
        itemHeight = (int) (36 * density);
        textPaint.setTextSize(22 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        // A translucent white band marks the centre row.
        centerPaint.setColor(0x40FFFFFF);
    }

    public void setViewAdapter(WheelArrayAdapter<?> adapter) {
        viewAdapter = adapter;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Kept within the adapter's items; listeners hear of it only when the item changes.
     */
    public void setCurrentItem(int index) {
        // The adapter must be set first. On an empty adapter the upper bound is -1 and the max
        // with 0 gives 0, so the index stays 0.
        index = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
        if (index != currentItem) {
            int oldItem = currentItem;
            currentItem = index;
            // Listeners run before the redraw, once per call. A drag over several items calls this
            // once per item, so each step is reported.
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, oldItem, currentItem);
            }
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2.0f;
        // The band is drawn even with no adapter, so an empty wheel still shows its centre.
        canvas.drawRect(0, centerY - itemHeight / 2.0f, getWidth(), centerY + itemHeight / 2.0f, centerPaint);
        if (viewAdapter == null) {
            return;
        }
        // ascent is negative, so this is half the text's height; adding it puts the glyphs' middle
        // on the row's centre line.
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2.0f;
        for (int offset = -VISIBLE_ITEMS / 2; offset <= VISIBLE_ITEMS / 2; offset++) {
            int index = currentItem + offset;
            if (index >= 0 && index < viewAdapter.getItemsCount()) {
                // Full opacity for the centre item, dimmer for its neighbours; positions past
                // either end are skipped.
                textPaint.setAlpha(offset == 0 ? 255 : 110);
                canvas.drawText(viewAdapter.getItemText(index), getWidth() / 2.0f,
                        centerY + offset * itemHeight + textOffset, textPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                scrolling = true;
                // Keeps a scrolling parent from taking over the drag once it moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each full item height moved up steps forward and moves the reference by that
                // height, so the remainder carries over. With a 36 px item, a 77 px drag up gives
                // two steps and keeps 5 px. At either end the index is clamped but the reference
                // still moves, so dragging back steps at once.
                while (lastTouchY - event.getY() >= itemHeight) {
                    lastTouchY -= itemHeight;
                    setCurrentItem(currentItem + 1);
                }
                while (event.getY() - lastTouchY >= itemHeight) {
                    lastTouchY += itemHeight;
                    setCurrentItem(currentItem - 1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Fires the finish only for a touch whose start was seen.
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
        }
        // Claims every event so the following moves and the lift reach this view.
        return true;
    }
}
