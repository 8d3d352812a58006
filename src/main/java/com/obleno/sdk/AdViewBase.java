/*
 * Abstract FrameLayout base for the SDK's ad views; its three constructors only forward to
 * FrameLayout, and initView is an empty hook for subclasses.
 */
package com.obleno.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the SDK's ad views. Subclasses call initView from their constructors.
 */
public abstract class AdViewBase extends FrameLayout {

    public AdViewBase(Context context) {
        super(context);
    }

    public AdViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empty here, so any setup has to come from a subclass overriding it.
     */
    protected void initView(Context context, AttributeSet attrs) {
    }
}
