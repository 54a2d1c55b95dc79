/*
 * Hosts a tabbed ViewPager of search result pages and drives searching through a loader on the
 * activity's LoaderManager. The loader id comes from the arguments. onCreate registers this
 * fragment as that loader's callbacks, and each callback is forwarded to SearchPagerAdapter, which
 * creates the loader and handles its results. The options-menu SearchView sends every text change
 * and submit through search(), which records the query and asks the SearchLoader to load. After
 * each load and on every resume, the tab strip is shown and the toolbar's elevation is set to
 * zero.
 */
package com.zenvivex.patephone.ui.search;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.SearchPagerAdapter;
import com.zenvivex.patephone.analytics.AnalyticsTracker;
import com.zenvivex.patephone.loaders.SearchLoader;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.shared.Titled;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

public class SearchPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Bundle>, Titled {
    private int loaderId;
    private SearchPagerAdapter pagerAdapter;
    private SearchView searchView;
    /**
     * The last query passed to search(), trimmed. It is written back into the SearchView whenever
     * the options menu is created again.
     */
    private String query = null;
    /**
     * Assigned in onViewCreated; updateToolbar depends on it, so it must run only after the view
     * exists.
     */
    private SlidingTabLayout tabLayout;

    private void updateToolbar() {
        Toolbar bar = getActivity().findViewById(R.id.toolbar);
        tabLayout.setVisibility(View.VISIBLE);

        // The toolbar's elevation is zeroed, while onViewCreated gives the tab strip
        // headerbar_elevation, so the elevation sits on the tabs beneath the toolbar.
        ViewCompat.setElevation(bar, 0.0f);
    }

    /**
     * The loader id is stored under "arg-loaderId" and read back in onCreate.
     */
    public static SearchPagerFragment newInstance(int loaderId) {
        // onCreate reads this id back, so the fragment must be created through this method.
        Bundle args = new Bundle();
        args.putInt("arg-loaderId", loaderId);
        SearchPagerFragment fragment = new SearchPagerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is reported as handled with no further action; any other item goes to
        // the superclass.
        return item.getItemId() == R.id.action_search || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called and no SearchView would exist.
        setHasOptionsMenu(true);

        // getArguments() is null unless newInstance set the arguments, so creating the fragment
        // another way fails here.
        loaderId = getArguments().getInt("arg-loaderId");

        // The child fragment manager is used because the pager's pages are nested inside this
        // fragment.
        pagerAdapter = new SearchPagerAdapter(getChildFragmentManager(), getActivity());
        // Registers this fragment for loaderId. search() later looks up the same id, and onDestroy passes
        // it back before the superclass call.
        getActivity().getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public SpannableString getTitle() {
        final Context context = getContext();

        SpannableString title = new SpannableString(getString(R.string.menu_search));
        CustomTypefaceSpan span = new CustomTypefaceSpan(context, "OpenSans-Regular.ttf");
        title.setSpan(span, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return title;
    }

    @Override
    public void onDestroy() {
        // The loader lives in the activity's LoaderManager, not the fragment's, so it has to be
        // destroyed there or it would stay registered with the activity.
        getActivity().getSupportLoaderManager().destroyLoader(loaderId);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (searchView != null) {
            // Clearing focus on pause drops the SearchView's input focus.
            searchView.clearFocus();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Connect the SearchPagerAdapter to the ViewPager
        ViewPager viewPager = view.findViewById(R.id.search_pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabLayout.setViewPager(viewPager);
        // The Theme-aware getColor overload exists only from API 23, and older versions use the
        // deprecated one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6, null));
        } else {
            tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6));
        }

        ViewCompat.setElevation(tabLayout,
                getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // Loader creation and results are delegated to the pager adapter, which handles the
        // individual pages.
        return pagerAdapter.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        pagerAdapter.onLoadFinished(loader, data);
        // The toolbar state is reapplied after each finished load.
        updateToolbar();
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
        pagerAdapter.onLoaderReset(loader);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Associate searchable configuration with the SearchView
        inflater.inflate(R.menu.search_advanced, menu);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Integer.MAX_VALUE removes the width cap, so the search field can grow as wide as the
        // toolbar allows.
        final int maxWidth = Integer.MAX_VALUE;

        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setMaxWidth(maxWidth);

        // The SearchView is shown open as a text field, not collapsed to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Puts the last query back without submitting it. On the first menu creation, query is
        // still null.
        searchView.setQuery(query, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both paths trim the text first, so "  tolkien " becomes "tolkien", and input of
                // only spaces becomes "".
                return search(query.trim(), true);
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return search(query.trim(), false);
            }
        });
        // When a query is restored, focus is cleared so the field does not grab input focus again.
        if (!TextUtils.isEmpty(query)) {
            searchView.clearFocus();
        }

        // Stored for search() and onPause, which rely on it after the menu exists.
        this.searchView = searchView;

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Always records the query, even when it is empty or no loader is registered. Returns true
     * only for an empty query with a live loader, and false otherwise. The loader under loaderId
     * must be a SearchLoader.
     */
    private boolean search(String q, boolean isSubmit) {
        // Focus is dropped on submit, and kept while typing.
        if (isSubmit) {
            searchView.clearFocus();
        }

        this.query = q;
        // getLoader returns null when no loader is registered under loaderId, and then nothing is
        // loaded.
        Loader<?> searchLoader = getActivity().getSupportLoaderManager().getLoader(loaderId);

        if (searchLoader != null) {
            // For example, with a live loader, "   " trims to "", returns true and starts no load.
            if (q.isEmpty()) {
                return true;
            }

            // Only non-empty queries with a live loader are logged and loaded; isSubmit is passed
            // through to the loader.
            AnalyticsTracker.getInstance().logSearch(this.query);
            ((SearchLoader)searchLoader).load(q, isSubmit);
        }

        return false;
    }

    @Override
    public String getKind() {
        return "Search";
    }
}
