/*
 * Shows the contents screen as a ViewPager with a sliding tab strip whose pages come from
 * ContentsPagerAdapter. The adapter is built from the "contents" ChapterList and "book" Book
 * arguments. onViewCreated finds and styles the pager and tabs and stores them in fields.
 * onActivityCreated, which runs after it, creates the adapter and links the tabs to the pager.
 */
package com.zenvivex.patephone.ui.player;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.adapters.ContentsPagerAdapter;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.ChapterList;
import com.zenvivex.patephone.ui.widgets.SlidingTabLayout;

public class ContentsFragment extends Fragment {
    private ViewPager pager;
    private SlidingTabLayout tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contents, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ChapterList contents = (ChapterList) getArguments().getSerializable("contents");
        Book book = (Book) getArguments().getSerializable("book");
        // The child fragment manager is passed so that any pages the adapter creates are managed
        // under this fragment.
        ContentsPagerAdapter adapter = new ContentsPagerAdapter(getChildFragmentManager(), getActivity(), contents, book);
        pager.setAdapter(adapter);
        // The adapter is set first, so the tab strip is attached to a pager that already has its
        // pages.
        tabs.setViewPager(pager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = view.findViewById(R.id.contents_pager);
        tabs = view.findViewById(R.id.sliding_tabs);
        // Each tab inflates tab_indicator and puts its title in the view with id
        // android.R.id.text1.
        tabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tabs.setSelectedIndicatorColors(getResources().getColor(R.color.text_6, null));
        } else {
            tabs.setSelectedIndicatorColors(getResources().getColor(R.color.text_6));
        }

        // The tab strip gets the header elevation, while ContentsActivity sets its toolbar
        // elevation to zero.
        ViewCompat.setElevation(tabs, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
    }
}
