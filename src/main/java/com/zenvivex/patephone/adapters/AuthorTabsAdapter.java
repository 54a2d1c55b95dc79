/*
 * Builds the pages of an author screen from one Author. The constructor decides which of two tabs
 * exist, a books list and a bio, and records their type codes in tabTypes. Every pager call then
 * maps a position through that list. The type code also indexes the title string array and picks
 * the fragment in TabFactory, so the order of that array resource must match the constants. The
 * listener is told about zero or one tab during construction, before the adapter is returned.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Author;
import com.zenvivex.patephone.ui.author.AboutAuthorFragment;
import com.zenvivex.patephone.ui.author.AuthorBooksFragment;

import java.util.ArrayList;
import java.util.List;

public class AuthorTabsAdapter extends FragmentStatePagerAdapter {
    public interface TabsListener {
        void onSingleTab();
        void onNoTabs();
    }

    private static class TabFactory {
        /**
         * Throws for any code other than the two constants; tabTypes only ever receives those, so
         * the default branch is not reached through this adapter.
         */
        static Fragment createTab(int type, Author author) {
            switch (type) {
                case TAB_BOOKS:
                    return AuthorBooksFragment.newInstance(author);
                case TAB_BIO:
                    return AboutAuthorFragment.newInstance(author);
                default:
                    throw new IllegalArgumentException("There is no screen associated with such type");
            }
        }
    }

    private static final int TAB_BOOKS = 0;
    private static final int TAB_BIO = 1;

    private final List<Integer> tabTypes = new ArrayList<>();
    private final Author data;
    private final String[] tabTitles;

    public AuthorTabsAdapter(FragmentManager fm, Context context, Author author, TabsListener listener) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        tabTitles = context.getResources().getStringArray(R.array.author_tabs);
        data = author;
        // A tab exists only for non-null, non-empty data. For example, an author with books and an
        // empty description gets tabTypes [0], a count of 1 and a call to onSingleTab.
        if (data.getBooks() != null && !data.getBooks().isEmpty()) {
            tabTypes.add(TAB_BOOKS);
        }
        if (data.getDescription() != null && !data.getDescription().isEmpty()) {
            tabTypes.add(TAB_BIO);
        }

        if (tabTypes.size() == 0) {
            listener.onNoTabs();
        } else if (tabTypes.size() == 1) {
            listener.onSingleTab();
        } else {
            // With both tabs present, the author's bio is cleared through setBio before any
            // fragment is created, so both fragments receive the altered author.
            data.setBio(null);
        }
    }

    @Override
    public int getCount() {
        return tabTypes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position maps to a type and then to a title: with only the bio tab, position 0 gives
        // type 1 and title tabTitles[1].
        return tabTitles[tabTypes.get(position)];
    }

    @Override
    public Fragment getItem(int position) {
        return TabFactory.createTab(tabTypes.get(position), data);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager drop and recreate every page on each
        // notifyDataSetChanged.
        return POSITION_NONE;
    }
}
