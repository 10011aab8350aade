/*
 * A ListView whose item clicks go only to the NotifyClickHandler, as a position, while
 * itemClickEnabled is true and a handler is set. Returning true then skips the normal ListView
 * handling, including any OnItemClickListener. Item clicks start disabled, and the list then
 * behaves like a plain ListView.
 */
package com.zenvavio.workspace.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * The lock's notification list. While item clicks are enabled, a click goes to the
 * NotifyClickHandler alone.
 */
public class NotifyListView extends ListView {

    private boolean itemClickEnabled;
    private LockView.NotifyClickHandler notifyClickHandler;

    public NotifyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemClickEnabled(boolean enabled) {
        itemClickEnabled = enabled;
    }

    public void setOnNotifyClickListener(LockView.NotifyClickHandler handler) {
        notifyClickHandler = handler;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // Both conditions must hold; otherwise the normal ListView click handling runs.
        if (itemClickEnabled && notifyClickHandler != null) {
            notifyClickHandler.onNotifyClick(position);
            return true;
        }
        return super.performItemClick(view, position, id);
    }
}
