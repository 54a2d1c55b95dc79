/*
 * Supplies the four library tabs, each a MyBooksFragment for one BookSource, created with the
 * current search query. The query is kept in this adapter and pushed to every fragment tracked in
 * fragments. That map holds a tab only between instantiateItem and destroyItem.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.ui.mybooks.MyBooksFragment;

public class MyBooksPagerAdapter extends FragmentPagerAdapter {
  private final String[] tabTitles;
  private final SparseArray<Fragment> fragments = new SparseArray<>();

  /**
   * Last query from setQuery; null until the first call, and passed to every newly created tab.
   */
  private String query;

  public MyBooksPagerAdapter(@NonNull FragmentManager fm, Context context) {
    // With this behaviour only the selected tab's fragment is resumed; the others stay started.
    super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    this.tabTitles = context.getResources().getStringArray(R.array.my_books_tabs);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    fragments.put(position, fragment);
    // A kept fragment missed the queries set while it was out of the map.
    ((MyBooksFragment) fragment).setSearchQuery(query);

    return fragment;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Titles come from the my_books_tabs array, which must hold at least getCount entries or this
    // index fails.
    return tabTitles[position];
  }

  @NonNull
  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return MyBooksFragment.newInstance(MyBooksFragment.BookSource.CLOUD, query);
      case 1:
        return MyBooksFragment.newInstance(MyBooksFragment.BookSource.LOCAL, query);
      case 2:
        return MyBooksFragment.newInstance(MyBooksFragment.BookSource.FAVORITES, query);
      case 3:
        return MyBooksFragment.newInstance(MyBooksFragment.BookSource.VIEWED, query);
    }

    // Any other position falls back to a CLOUD tab.
    return MyBooksFragment.newInstance(MyBooksFragment.BookSource.CLOUD, query);
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    fragments.remove(position);
    super.destroyItem(container, position, object);
  }

  @Override
  public int getCount() {
    return 4;
  }

  /**
   * The stored query reaches tabs created later, and the loop updates the ones that are alive now.
   */
  public void setQuery(String query) {
    this.query = query;
    for (int i = 0; i < fragments.size(); i++) {
      MyBooksFragment fragment = (MyBooksFragment) fragments.valueAt(i);
      if (fragment != null) {
        fragment.setSearchQuery(query);
      }
    }
  }
}
