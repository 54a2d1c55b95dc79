/*
 * Supplies the two pages of a contents pager: a table-of-contents page and a bookmarks page, both
 * handed the Book passed to the constructor, with the first also handed the ChapterList. Tab
 * titles are read once from a string array resource at construction. instantiateItem and
 * destroyItem keep a position-to-fragment map in step with the pages the pager currently holds.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.ChapterList;
import com.zenvivex.patephone.ui.player.BookmarksFragment;
import com.zenvivex.patephone.ui.player.TocFragment;

/**
 * getCount() always returns 2, matching the two cases of getItem(position). Position 0 gives TocFragment and
 * position 1 gives BookmarksFragment.
 */
public class ContentsPagerAdapter extends FragmentPagerAdapter {

  /**
   * Holds the fragment that instantiateItem got for each position until destroyItem drops it.
   */
  private final SparseArray<Fragment> fragments = new SparseArray<>();
  private final ChapterList contents;
  private final Book book;

  /**
   * Indexed by page position in getPageTitle, so the resource array needs at least two entries to
   * cover getCount's two pages.
   */
  private final String[] tabTitles;

  public ContentsPagerAdapter(FragmentManager fm, Context context, ChapterList contents, Book book) {
    // With this behavior only the visible page reaches the resumed state; the other page stops at
    // started.
    super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    tabTitles = context.getResources().getStringArray(R.array.contents_tabs);
    this.contents = contents;
    this.book = book;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // super returns the fragment the FragmentManager already holds for this position, or calls
    // getItem for a new one; either way it is recorded under its position.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    fragments.put(position, fragment);
    return fragment;
  }

  @Override
  public int getCount() {
    return 2;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return tabTitles[position];
  }

  @Override
  public Fragment getItem(int position) {
    Fragment fragment;
    switch (position) {
      // default shares the case 0 branch, so a position outside 0 and 1 still yields a
      // table-of-contents page.
      default:
      case 0:
        fragment = new TocFragment();

        // create a bundle that stores the contents
        Bundle bundle = new Bundle();
        // A null chapter list leaves the contents key out of the bundle entirely.
        if (contents != null) {
          bundle.putSerializable("contents", contents);
        }
        bundle.putSerializable("book", book);

        fragment.setArguments(bundle);
        break;
      case 1:
        fragment = new BookmarksFragment();
        // Reuses the bundle variable declared in case 0; the bookmarks page gets only the book.
        bundle = new Bundle();
        bundle.putSerializable("book", book);
        fragment.setArguments(bundle);
        break;
    }
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The entry is dropped before super detaches the fragment, so the map holds nothing for a page
    // the pager has let go.
    fragments.remove(position);
    super.destroyItem(container, position, object);
  }
}
