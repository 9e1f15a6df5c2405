/*
 * Receives the three tool bar actions that ToolsView forwards on click.
 */
package com.telmetor.bingpicture.ui.listener;

public interface ToolsViewListener {
    void onSetWallpaper();

    void checkPermissionAndSave();

    void onShowMore();
}
