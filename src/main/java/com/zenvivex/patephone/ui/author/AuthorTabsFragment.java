/*
 * Hosts an author's tabbed pages: a ViewPager fed by AuthorTabsAdapter, with a SlidingTabLayout
 * strip. onViewCreated finds and styles both views. onActivityCreated runs after that, reads the
 * Author from the "data" argument and wires the adapter, pager and strip together. The adapter
 * reports back through TabsListener, and both no tabs and a single tab hide the strip.
 */
package com.zenvivex.patephone.ui.author;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.AuthorTabsAdapter;
import com.zenvivex.patephone.model.Author;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

public class AuthorTabsFragment extends Fragment implements AuthorTabsAdapter.TabsListener {

    private SlidingTabLayout tabLayout;
    private ViewPager pager;

    public static AuthorTabsFragment newInstance(Author author) {
        final Bundle arguments = new Bundle();
        arguments.putSerializable("data", author);

        final AuthorTabsFragment fragment = new AuthorTabsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        if (args == null) {
            throw new NullPointerException("Arguments can't be null. " +
                                           "Please run newInstance(Author author)");
        }

        final Author author = (Author) args.getSerializable("data");
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The child fragment manager keeps the page fragments nested in this fragment, and
            // this instance is passed as the adapter's tab listener.
            final AuthorTabsAdapter adapter = new AuthorTabsAdapter(getChildFragmentManager(), activity, author, this);
            pager.setAdapter(adapter);

            // The pager already has its adapter when the strip is attached to it.
            tabLayout.setViewPager(pager);
        }
    }

    @Override
    public void onNoTabs() {
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSingleTab() {
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advanced_author, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The getColor overload that takes a theme exists from API 23; older versions use the
            // deprecated one.
            tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6, null));
        } else {

            //noinspection deprecation
            tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.text_6));
        }
        pager = view.findViewById(R.id.author_pager);

    }
}
