package com.melvavik.bubbles.view;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One bubble of BubbleView. A tap is reported to the listener with this view, whose id is the
 * bubble's cell index.
 */
public class BubbleImageView extends AppCompatImageView {

    public interface OnBubbleTouchListener {
        void onBubbleTouch(View view);
    }

    public BubbleImageView(Context context) {
        super(context);
    }

    public void setOnBubbleTouchListener(OnBubbleTouchListener listener) {
        setOnClickListener(listener == null ? null : listener::onBubbleTouch);
    }
}
