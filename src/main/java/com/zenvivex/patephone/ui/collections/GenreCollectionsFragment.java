/*
 * Lists the collections of one genre in a paged, single-column list. The genre id travels in the
 * arguments to the view model factory, the fragment observes the view model, and each list is
 * passed to the adapter together with the end-of-list flag. The adapter's load-more callback
 * requests the next page. Paging starts in onCreate, and tapping a collection routes to it through
 * DeepLinkRouter.
 */
package com.zenvivex.patephone.ui.collections;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.GenreCollectionsAdapter;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.paging.GenreCollectionsViewModel;
import com.zenvivex.patephone.shared.Titled;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.SearchMenuFragment;

import java.util.List;

import junit.framework.Assert;

public class GenreCollectionsFragment extends SearchMenuFragment
        implements Titled, Observer<List<BookCollection>> {
    private GenreCollectionsAdapter adapter;
    private RecyclerView recyclerView;
    private GenreCollectionsViewModel viewModel;

    public static GenreCollectionsFragment newInstance(int genreId) {
        Bundle args = new Bundle();
        // Read back in onCreate, where -1 is the value used when the key is absent.
        args.putInt("genre_id", genreId);
        GenreCollectionsFragment fragment = new GenreCollectionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setLoading(boolean restart) {
        if (restart) viewModel.reset();
        viewModel.loadNextPage();
    }

    @Override
    public void onChanged(List<BookCollection> collections) {
        adapter.setItems(collections, viewModel.isEndReached());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The assertion covers a missing bundle only; a bundle without genre_id gives the factory
        // -1.
        Assert.assertNotNull("genre_id has to be set", getArguments());
        int genreId = getArguments().getInt("genre_id", -1);

        // Scoped to this fragment, so the view model survives configuration changes.
        viewModel = new ViewModelProvider(
                this,
                new GenreCollectionsViewModel.Factory(genreId))
                .get(GenreCollectionsViewModel.class);
        viewModel.getItems().observe(this, this);

        // Built in onCreate but attached to the list only in onViewCreated, once the view exists.
        adapter = new GenreCollectionsAdapter(getActivity(), new GenreCollectionsAdapter.Listener() {
            @Override
            public void onItemClick(BookCollection collection) {
                // The cast requires the host activity to be MainActivity.
                DeepLinkRouter.showCollection(collection, (MainActivity) getActivity());
            }

            @Override
            public void onLoadMore() {
                setLoading(false);
            }
        });
        // Runs on every onCreate, so a recreated fragment resets the view model and reloads from
        // the first page.
        setLoading(true);
    }

    @Override
    public SpannableString getTitle() {
        // The title is a fixed string resource with the OpenSans-Regular span over its full
        // length.
        SpannableString s = new SpannableString(getString(R.string.title_activity_collections));
        s.setSpan(new CustomTypefaceSpan(getContext(), "OpenSans-Regular.ttf"),
                0,
                s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
        recyclerView = rootView.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(),
                RecyclerView.VERTICAL,
                false));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching here rather than in onCreateView still works because recyclerView was assigned
        // there.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getKind() {
        return "Collections";
    }
}
