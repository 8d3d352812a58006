/*
 * Base of every ad action. It holds the ActionInfo and an optional listener, and routes progress
 * events and completion to that listener; with no listener set, both are dropped.
 */
package com.obleno.sdk.interactiveAds.actions;

import android.content.Context;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;

public abstract class InteractiveAction {
    ActionInfo actionInfo;
    ActionListener listener;

    public InteractiveAction(ActionInfo actionInfo) {
        this.actionInfo = actionInfo;
    }

    public ActionInfo getActionInfo() {
        return actionInfo;
    }

    public abstract void execute(Context context);

    void notifyAction(InteractiveAction action) {
        if (listener != null) {
            listener.notifyAction(action);
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    void notifyEvent(String event) {
        if (listener != null) {
            listener.onActionEvent(event, this.actionInfo);
        }
    }

    /**
     * Sends the given event and then completes the action; this is the usual exit when params are
     * missing.
     */
    void fail(String error) {
        notifyEvent(error);
        notifyAction(this);
    }

}
