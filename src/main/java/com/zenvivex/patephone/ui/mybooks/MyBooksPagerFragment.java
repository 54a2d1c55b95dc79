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

/**
 * Pager for the My books tabs, with a toolbar search whose query is forwarded to the pager
 * adapter.
 */
public class MyBooksPagerFragment extends Fragment implements Titled {
    public static final String TAG = MyBooksPagerFragment.class.getSimpleName();

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    private MyBooksPagerAdapter pagerAdapter;
    private SearchView searchView;
    /**
     * The last query is kept so it can be reapplied when the adapter or the menu is recreated.
     */
    private String query;

    public static MyBooksPagerFragment newInstance() {
        return new MyBooksPagerFragment();
    }

    @Override
    public void c(final Bundle savedInstanceState) {
        super.c(savedInstanceState);
        h(true);
    }

    @Override
    public SpannableString getTitle() {
        SpannableString title = new SpannableString(b(R.string.menu_my_books));
        // The font span covers the whole title, from 0 to its length.
        title.setSpan(new CustomTypefaceSpan(t(), "OpenSans-Regular.ttf"),
                0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return title;
    }

    @Override
    public void m0() {
        // Stops query events from reaching this fragment. searchView is null if the menu was never
        // created.
        if (searchView != null) {
            searchView.setOnQueryTextListener(null);
            searchView.clearFocus();
        }
        super.m0();
    }

    @Override
    public void n0() {
        super.n0();

        Activity activity = m();
        if (activity != null) {
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            ViewCompat.a(toolbar, 0.f);
        }
    }

    @Override
    public void b(final Bundle savedInstanceState) {
        super.b(savedInstanceState);
        pagerAdapter = new MyBooksPagerAdapter(
                s(), viewPager.getContext());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        applySearchQuery(query);
    }

    @Override
    public View a(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pager_my_books, container, false);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        viewPager = (ViewPager) view.findViewById(R.id.my_books_pager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tabLayout.setSelectedIndicatorColors(J().getColor(R.color.text_6, null));
        } else {
            tabLayout.setSelectedIndicatorColors(J().getColor(R.color.text_6));
        }

        ViewCompat.a(tabLayout, J().getDimensionPixelSize(R.dimen.headerbar_elevation));

        // pagerAdapter may still be null here, in which case only the field is updated.
        applySearchQuery(query);
    }

    /**
     * The query is always stored. It is forwarded only once pagerAdapter exists.
     */
    private void applySearchQuery(final String query) {
        this.query = query;
        if (pagerAdapter != null) {
            pagerAdapter.setQuery(this.query);
        }
    }

    @Override
    public boolean b(final MenuItem item) {
        if (item.getItemId() == R.id.action_my_search) {
            return true;
        }

        return super.b(item);
    }

    @Override
    public void a(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.search_my_books, menu);
        final MenuItem menuItem = menu.findItem(R.id.action_my_search);
        Drawable icon = menuItem.getIcon();
        // mutate() keeps the tint from changing other users of the same drawable.
        icon.mutate().setColorFilter(J().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_IN);
        menuItem.setIcon(icon);

        searchView = (SearchView) menuItem.getActionView();
        // Integer.MAX_VALUE lets the search field stretch across the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(J().getString(com.tapjoy.android.R.string.search_hint));
        searchView.setQuery(query, false);
        // Both callbacks apply the query, so filtering follows each change. They differ only in
        // their return value.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean a(final String query) {
                applySearchQuery(query);
                return true;
            }

            @Override
            public boolean b(final String query) {
                applySearchQuery(query);
                return false;
            }
        });
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The saved query is captured before expansion and written back 10 ms later.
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
                return true;
            }
        });

        // A non-empty saved query expands the search at once, so the active filter is visible.
        if (!TextUtils.isEmpty(query)) {
            searchView.clearFocus();
            menuItem.expandActionView();
        }
        super.a(menu, inflater);
    }

    @Override
    public String getKind() {
        return "My books";
    }
}
