/*
 * Binds MainActivity's views and strings. The constructor looks up the two views under the given
 * root and fails if either is missing or has the wrong type. It then reads two strings from that
 * root's resources. unbind clears only the view fields and throws if called a second time.
 */
package com.telmetor.bingpicture;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telmetor.bingpicture.ui.ToolsView;

public class MainActivity_ViewBinding implements Unbinder {
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        target.bg = Utils.findRequiredViewAsType(source, R.id.bg, "field 'bg'", ImageView.class);
        target.topToolView = Utils.findRequiredViewAsType(source, R.id.topToolView, "field 'topToolView'", ToolsView.class);

        Context context = source.getContext();
        Resources res = context.getResources();
        target.strSetWallpaperFailed = res.getString(R.string.set_wallpaper_failed);
        target.strSetWallpaperSuccess = res.getString(R.string.set_wallpaper_success);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bg = null;
        target.topToolView = null;
    }
}
