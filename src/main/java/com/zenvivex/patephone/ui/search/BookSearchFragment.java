/*
 * Shows book search results in a StatefulRecycleLayout backed by SearchResultsAdapter. setResults
 * can run before or after onCreate. It always stores the value in pendingResults, and it hands the
 * value to the adapter only once the adapter exists, so onCreate replays anything that came early.
 * The adapter reports size changes through onCountChanged, which swaps progress for content or a
 * "nothing found" message once a view exists. onViewCreated makes the same choice from the current
 * count for results that arrived before the view.
 */
package com.zenvivex.patephone.ui.search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.CountListener;
import com.zenvivex.patephone.adapters.SearchResultsAdapter;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import java.io.Serializable;
import java.util.List;

public class BookSearchFragment extends BaseSearchFragment implements CountListener {
    private RecyclerView recyclerView;
    private StatefulRecycleLayout statefulLayout;
    private SearchResultsAdapter adapter;
    /**
     * The last value given to setResults; null means no results have come yet, and onViewCreated
     * then leaves the layout in its initial state.
     */
    private Serializable pendingResults = null;

    private RecyclerView.LayoutManager createLayoutManager(Configuration config) {
        RecyclerView.LayoutManager layoutManager;

        if (getResources().getBoolean(R.bool.is_tablet)) {
            layoutManager = new GridLayoutManager(getContext(), Utils.getGridSpanCount(config), RecyclerView.VERTICAL, false);
        } else {
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        }

        return layoutManager;
    }

    public int getAdapterItemCount() {
        // Valid only after onCreate has created the adapter.
        return adapter.getItemCount();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_item, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new SearchResultsAdapter((MainActivity)getActivity());
        adapter.setCountListener(this);

        // Replays results that arrived before the adapter was created.
        if (pendingResults != null) {
            setResults(pendingResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize the RecyclerView
        statefulLayout = view.findViewById(R.id.stateful_recycle_layout);
        recyclerView = statefulLayout.getRecyclerView();
        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        // Tells the RecyclerView that adapter changes don't alter its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);

        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // Set the horizontal divider
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(
                        android.R.drawable.divider_horizontal_bright, null)));
            } else {
                recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(
                        android.R.drawable.divider_horizontal_bright)));
            }
        }

        recyclerView.setAdapter(adapter);

        statefulLayout.setEmptyState("", R.drawable.search_empty, 0);

        // With items, progress is replaced by content. With results received but none in the
        // adapter, the empty message shows. With nothing received yet, the layout is left
        // untouched.
        if (getAdapterItemCount() > 0) {
            statefulLayout.hideProgress();
            statefulLayout.showContent();
        } else if (pendingResults != null) {
            statefulLayout.showEmptyMessage(R.string.nothing_found, R.drawable.search_empty, 0);
        }
    }

    @Override
    public void setResults(Serializable results) {
        pendingResults = results;
        if (adapter != null) {
            // The raw cast requires results to be a List; any other Serializable throws
            // ClassCastException here.
            adapter.setBooks((List) results);
        }
    }

    @Override
    public void onCountChanged(int count) {
        // Skips the update when getView() returns null. statefulLayout is only assigned in
        // onViewCreated.
        if (getView() == null) {
            return;
        }

        // Content is shown first, and for count 0 the empty message then replaces it. For example,
        // a count of 5 ends on content, and a count of 0 ends on "nothing found".
        statefulLayout.hideProgress();
        statefulLayout.showContent();

        if (count == 0) {
            statefulLayout.showEmptyMessage(R.string.nothing_found, R.drawable.search_empty, 0);
        }
    }
}
