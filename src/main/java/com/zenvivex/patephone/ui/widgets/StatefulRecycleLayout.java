package com.zenvivex.patephone.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;

/**
 * RecyclerView with a progress state and an empty state (icon and message). resetState shows the
 * progress; showContent and showEmpty end it.
 */
public class StatefulRecycleLayout extends FrameLayout {
    private final RecyclerView recyclerView;
    private final ProgressBar progressBar;
    private final View emptyView;
    private final ImageView emptyImage;
    private final TextView emptyLabel;

    public StatefulRecycleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_stateful_recycle, this);
        recyclerView = findViewById(R.id.stateful_recycler);
        progressBar = findViewById(R.id.stateful_progress);
        emptyView = findViewById(R.id.stateful_empty);
        emptyImage = findViewById(R.id.stateful_empty_image);
        emptyLabel = findViewById(R.id.stateful_empty_label);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void resetState() {
        emptyView.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    public void showContent() {
        hideProgress();
        emptyView.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
    }

    /**
     * actionRes names an action for the empty state; 0 means none, the only value in use.
     */
    public void showEmpty(@StringRes int messageRes, @DrawableRes int iconRes, int actionRes) {
        setEmptyState(getContext().getString(messageRes), iconRes, actionRes);
        hideProgress();
        recyclerView.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
    }

    public void showEmptyMessage(@StringRes int messageRes, @DrawableRes int iconRes, int actionRes) {
        showEmpty(messageRes, iconRes, actionRes);
    }

    /**
     * Sets what the empty state shows, without showing it.
     */
    public void setEmptyState(String message, @DrawableRes int iconRes, int actionRes) {
        emptyLabel.setText(message);
        emptyImage.setImageResource(iconRes);
    }

    /**
     * Lets an enclosing SwipeRefreshLayout see whether the list can still scroll up.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return recyclerView.getVisibility() == VISIBLE && recyclerView.canScrollVertically(direction);
    }
}
