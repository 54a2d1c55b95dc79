/*
 * Base RecyclerView adapter holding an optional count listener that subclasses notify after their
 * data changes.
 */
package com.zenvivex.patephone.adapters;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CountAwareAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    /**
     * Package-private, and null until set or after clearListener, so users check it first.
     */
    CountListener countListener;

    public void setCountListener(CountListener listener) {
        countListener = listener;
    }

    public void clearListener() {
        countListener = null;
    }
}
