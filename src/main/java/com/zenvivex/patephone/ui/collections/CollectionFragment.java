/*
 * Shows the books of one collection as a paged list, with the collection's name and description as
 * a header. The collection passed in the arguments supplies an id, loadCollection fetches the full
 * record from the server, and only when that succeeds does paging start; on failure the screen
 * shows a toast and pops itself off the back stack. The paging view model pushes each book list to
 * onChanged, which passes it to the adapter along with the end-of-list flag, and the adapter's
 * load-more callback requests the next page. Phones get a single column with dividers and tablets
 * get a grid that is rebuilt on configuration change.
 */
package com.zenvivex.patephone.ui.collections;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.CollectionAdapter;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.helpers.DeepLinkRouter;
import com.zenvivex.patephone.helpers.Utils;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.BookCollection;
import com.zenvivex.patephone.model.CollectionResponse;
import com.zenvivex.patephone.paging.CollectionBooksViewModel;
import com.zenvivex.patephone.shared.Titled;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.SearchMenuFragment;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;

import java.util.List;

import junit.framework.Assert;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CollectionFragment extends SearchMenuFragment implements Titled, Observer<List<Book>> {

    /**
     * Key under which newInstance stores the serialized collection and onCreate reads it back.
     */
    private static final String ARG_COLLECTION = "arg-collection";
    private RecyclerView recyclerView;
    /**
     * Built in onCreate and attached in onCreateView, so onCreate must run first; the grid's span
     * lookup also reads it to decide each item's width.
     */
    private CollectionAdapter adapter = null;
    /**
     * Holds the argument copy at first and is replaced by the server copy in loadCollection;
     * getTitle reads its name and the request uses its id.
     */
    private BookCollection collection;
    private CollectionBooksViewModel viewModel;

    /**
     * Fetches the collection by the id passed in the arguments. On success it replaces the field
     * with the server copy, sets the header and restarts paging. Any failure shows a toast and
     * pops the back stack.
     */
    private void loadCollection() {
        // The request is asynchronous, and Retrofit delivers its callbacks on the main thread,
        // possibly after the fragment has lost its activity, hence the getActivity null checks.
        ApiClient.getInstance()
                .getApi()
                .getCollection(collection.getId())
                .enqueue(new Callback<CollectionResponse>() {
                    @Override
                    public void onResponse(Call<CollectionResponse> call, Response<CollectionResponse> response) {
                        // Stays false for an unsuccessful HTTP status, an empty body or a body
                        // without a collection; all three take the same toast-and-pop path below.
                        boolean succeed = false;
                        if (response.isSuccessful()) {
                            CollectionResponse collectionResponse = response.body();
                            if (collectionResponse != null) {
                                collection = collectionResponse.getCollection();
                                if (collection != null) {
                                    succeed = true;
                                    // When isDetached() is true, nothing more happens: no header
                                    // and no first page is requested.
                                    if (isDetached()) return;
                                    adapter.setHeader(collection.getName(), collection.getDescription());
                                    // A link gives only the id: the loaded name titles the screen.
                                    if (getView() != null) {
                                        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
                                    }
                                }
                            }
                        }

                        if (succeed) {
                            // Paging starts only here, after the collection has loaded; onCreate
                            // never asks for a page itself, so a failed load leaves the list
                            // without books.
                            setLoading(true);
                        } else {
                            AppCompatActivity activity = (AppCompatActivity) getActivity();
                            if (activity != null) {
                                Toast.makeText(activity,
                                        getString(R.string.failed_to_load_collection_data),
                                        Toast.LENGTH_SHORT).show();
                                // An IllegalStateException from the pop is swallowed, so a late
                                // response cannot crash the callback.
                                try {
                                    activity.getSupportFragmentManager().popBackStackImmediate();
                                } catch (IllegalStateException ex) {
                                    // ignore
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CollectionResponse> call, Throwable t) {
                        // Retrofit calls this for network errors or a response that could not be
                        // processed; it ends the same way as an unsuccessful response.
                        AppCompatActivity activity = (AppCompatActivity) getActivity();
                        if (activity != null) {
                            Toast.makeText(activity,
                                    getString(R.string.failed_to_load_collection_data),
                                    Toast.LENGTH_SHORT).show();
                            try {
                                activity.getSupportFragmentManager().popBackStackImmediate();
                            } catch (IllegalStateException ex) {
                                // ignore
                            }
                        }
                    }
                });
    }

    /**
     * With true (after the collection loads) the view model is reset before the first page; with
     * false (the adapter's load-more) the next page is appended.
     */
    private void setLoading(boolean restart) {
        if (restart) viewModel.reset();
        viewModel.loadNextPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // junit's assertNotNull throws AssertionFailedError, so a fragment created without
        // newInstance fails at creation.
        Assert.assertNotNull("arg-collection has to be set", getArguments());

        collection = (BookCollection) getArguments().getSerializable(ARG_COLLECTION);

        Assert.assertNotNull("arg-collection has to be set", collection);

        // The factory hands the collection id to the view model; scoping it to this fragment lets
        // the same instance, and its loaded pages, survive configuration changes.
        viewModel = new ViewModelProvider(
                this,
                new CollectionBooksViewModel.Factory(collection.getId()))
                .get(CollectionBooksViewModel.class);
        // The fragment is both lifecycle owner and observer, so every new list reaches onChanged
        // only while the fragment is at least started.
        viewModel.getItems().observe(this, this);

        adapter = new CollectionAdapter(getContext(), new CollectionAdapter.CollectionListener() {
            @Override
            public void onBookSelected(Book book) {
                // The cast requires the host activity to be MainActivity.
                DeepLinkRouter.showItemWithAd(book, (MainActivity) getActivity());
            }

            @Override
            public void onLoadMore() {
                setLoading(false);
            }

            @Override
            public void onBookLongClicked(Book book) {
                // do nothing
            }
        });

        // The fetch runs on every onCreate, including when the fragment is recreated.
        loadCollection();
    }

    @Override
    public SpannableString getTitle() {
        // Returns null while the collection has no name; otherwise the whole name is returned with
        // the OpenSans-Regular typeface span.
        if (collection.getName() != null) {
            SpannableString s = new SpannableString(collection.getName());
            s.setSpan(new CustomTypefaceSpan(getContext(), "OpenSans-Regular.ttf"),
                    0,
                    s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets use a grid whose span count depends on the configuration; phones keep their
        // linear manager.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            recyclerView.setLayoutManager(createLayoutManager(newConfig));
            // Rebinding all items makes them lay out again under the new span count.
            adapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.LayoutManager createLayoutManager(Configuration configuration) {
        LinearLayoutManager layoutManager;
        if (getResources().getBoolean(R.bool.is_tablet)) {
            final int spanCount = Utils.getGridSpanCount(configuration);

            // GridLayoutManager extends LinearLayoutManager, so one variable holds either kind.
            layoutManager = new GridLayoutManager(getContext(), spanCount, RecyclerView.VERTICAL, false);
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // view types 1 and 2 take the whole row
                    switch (adapter.getItemViewType(position)) {
                        // With spanCount 3, items of type 0 or 3 sit three to a row.
                        case 0:
                        case 3:
                            return 1;
                        case 1:
                        case 2:
                            return spanCount;
                        default:
                            return -1;
                    }
                }
            });
        } else {
            layoutManager = new LinearLayoutManager(getContext(),
                    RecyclerView.VERTICAL,
                    false);
        }

        return layoutManager;
    }

    public static CollectionFragment newInstance(BookCollection collection) {
        Bundle args = new Bundle();
        // The collection goes into the arguments as a Serializable, so the framework restores it
        // when it recreates the fragment.
        args.putSerializable(ARG_COLLECTION, collection);
        CollectionFragment fragment = new CollectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onChanged(List<Book> books) {
        // The end flag travels with every list, so the adapter can tell whether more pages may
        // come.
        adapter.setBooks(books, viewModel.isEndReached());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
        recyclerView = rootView.findViewById(R.id.recycle_view);

        // Dividers are for the phone list only; the tablet grid has none.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // Before Lollipop only getDrawable(int) exists; the overload taking a theme arrived in
            // API 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                recyclerView.addItemDecoration(new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_bright)
                ));
            } else {
                recyclerView.addItemDecoration(new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_bright, null)
                ));
            }
        }

        // The manager is built for the configuration at creation; later changes go through
        // onConfigurationChanged.
        recyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public String getKind() {
        return "Collection";
    }
}
