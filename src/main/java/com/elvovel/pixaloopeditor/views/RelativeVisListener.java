/*
 * A RelativeLayout that calls one listener after its visibility actually changes. The old value is
 * read before super.setVisibility, so calls that repeat the current visibility don't notify.
 */
package com.elvovel.pixaloopeditor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its listener when its visibility changes.
 */
public class RelativeVisListener extends RelativeLayout {

    public interface VisibilityChangeListener {
        void onVisibilityChanged(int visibility);
    }

    /**
     * May be null, in which case changes are applied silently.
     */
    public VisibilityChangeListener visibilityChangeListener;

    public RelativeVisListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibilityChangeListener(VisibilityChangeListener visibilityChangeListener) {
        this.visibilityChangeListener = visibilityChangeListener;
    }

    @Override
    public void setVisibility(int visibility) {
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        if (changed && visibilityChangeListener != null) {
            visibilityChangeListener.onVisibilityChanged(visibility);
        }
    }
}
