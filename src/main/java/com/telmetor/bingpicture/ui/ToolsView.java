/*
 * Inflates view_tools into this layout and forwards clicks on its buttons to a ToolsViewListener:
 * setWallpaper, save, and any other clicked view as show-more. Clicks that arrive before a
 * listener is set are dropped.
 */
package com.telmetor.bingpicture.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telmetor.bingpicture.R;
import com.telmetor.bingpicture.ui.listener.ToolsViewListener;

/**
 * The top tool bar: set wallpaper, save and more, each handed on to the listener.
 */
public class ToolsView extends LinearLayout implements View.OnClickListener {
    private ToolsViewListener listener;
    private final View moreView;

    public ToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_tools, this);
        findViewById(R.id.setWallpaper).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        // Kept in a field so that getMoreView can hand the same view to callers.
        moreView = findViewById(R.id.more);
        moreView.setOnClickListener(this);
    }

    public void setToolsViewListener(ToolsViewListener listener) {
        this.listener = listener;
    }

    public View getMoreView() {
        return moreView;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v.getId() == R.id.setWallpaper) {
            listener.onSetWallpaper();
        } else if (v.getId() == R.id.save) {
            listener.checkPermissionAndSave();
        } else {
            listener.onShowMore();
        }
    }
}
