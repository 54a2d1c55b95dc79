/*
 * Hosts the "My books" tabs: a ViewPager driven by MyBooksPagerAdapter under a sliding tab strip,
 * plus a toolbar SearchView. Search text flows from the SearchView listener into applySearchQuery.
 * That method stores it in query and passes it to the adapter once the adapter exists. The stored
 * query outlives the menu, so it is restored into the SearchView when the menu is created and when
 * the search item expands. The fragment also supplies a styled title and the kind "My books"
 * through Titled.
 */
package com.zenvivex.patephone.ui.mybooks;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.MyBooksPagerAdapter;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.shared.Titled;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

public class MyBooksPagerFragment extends Fragment implements Titled {
    public static final String TAG = MyBooksPagerFragment.class.getSimpleName();

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    private MyBooksPagerAdapter pagerAdapter;
    private SearchView searchView;
    /**
     * Last search text, possibly null. It is the single source used to refill the SearchView and
     * to filter the tabs.
     */
    private String query;

    public static MyBooksPagerFragment newInstance() {
        return new MyBooksPagerFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no search item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public SpannableString getTitle() {
        SpannableString title = new SpannableString(getString(R.string.menu_my_books));
        // The span covers the whole title, so the entire text uses that font.
        title.setSpan(new CustomTypefaceSpan(getContext(), "OpenSans-Regular.ttf"),
                0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return title;
    }

    @Override
    public void onPause() {
        if (searchView != null) {
            // With the listener removed, nothing the SearchView reports while the fragment is
            // paused reaches applySearchQuery. The listener is set again only when the menu is
            // created.
            searchView.setOnQueryTextListener(null);
            searchView.clearFocus();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // The toolbar is made flat, and the tab strip carries the headerbar elevation set in
            // onViewCreated instead.
            ViewCompat.setElevation(toolbar, 0.f);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager makes the tab pages children of this fragment.
        pagerAdapter = new MyBooksPagerAdapter(
                getChildFragmentManager(), viewPager.getContext());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        // This is the call that reaches the adapter. The one in onViewCreated runs before
        // pagerAdapter exists and only stores the query.
        applySearchQuery(query);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_my_books, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.my_books_pager);
        tabLayout = view.findViewById(R.id.sliding_tabs);

        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        // getColor with a theme argument exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6, null));
        } else {
            tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6));
        }

        ViewCompat.setElevation(tabLayout, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));

        applySearchQuery(query);
    }

    private void applySearchQuery(final String query) {
        this.query = query;
        // Before onActivityCreated there is no adapter, so the query is kept and applied later.
        if (pagerAdapter != null) {
            pagerAdapter.setQuery(this.query);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_my_search) {
            // Consumes the click because the item's action view, the SearchView, handles the
            // search itself.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.search_my_books, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_my_search);
        Drawable icon = menuItem.getIcon();
        // mutate() gives this icon its own state, so the tint is not shared with other users of
        // the same drawable.
        icon.mutate().setColorFilter(getResources().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_IN);
        menuItem.setIcon(icon);

        searchView = (SearchView) menuItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        // Refills the stored text without submitting it.
        searchView.setQuery(query, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Returning true marks the submit as handled, so the SearchView takes no default
                // action of its own.
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // Filters on every change of text, including clearing it.
                applySearchQuery(query);
                return false;
            }
        });
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Copied first because any text change during expansion runs applySearchQuery and
                // overwrites the field. The delayed setQuery puts the copied text back afterwards.
                final String query = MyBooksPagerFragment.this.query;

                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(query, false);
                    }
                }, 10);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the item collapse.
                return true;
            }
        });

        // A stored non-empty query reopens the search box with its text when the menu is rebuilt,
        // with focus cleared first.
        if (!TextUtils.isEmpty(query)) {
            searchView.clearFocus();
            menuItem.expandActionView();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public String getKind() {
        // Fixed label for this screen, separate from the localized title.
        return "My books";
    }
}
