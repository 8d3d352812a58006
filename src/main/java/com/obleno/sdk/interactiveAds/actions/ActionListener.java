package com.obleno.sdk.interactiveAds.actions;

import com.obleno.sdk.csapi.adinfo.vo.adinteractive.ActionInfo;

/**
 * Told of an action's events and of its end.
 */
public interface ActionListener {
    void notifyAction(InteractiveAction action);

    /**
     * @param event the event name, e.g. "started", "downloaded" or "error"
     */
    void onActionEvent(String event, ActionInfo actionInfo);
}
