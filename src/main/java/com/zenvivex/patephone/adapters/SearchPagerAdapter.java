/*
 * Backs the search tabs with one loader. A SearchLoader result bundle is split into three
 * serializable parts: the main results, the extra authors and the extra readers, one part per tab.
 * onLoadFinished stores each non-null part in savedData and pushes all three parts to whichever
 * tab fragments are tracked in fragments. That map holds a tab only between instantiateItem and
 * destroyItem.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.loaders.SearchLoader;
import com.zenvivex.patephone.ui.search.BookSearchFragment;
import com.zenvivex.patephone.ui.search.BaseSearchFragment;
import com.zenvivex.patephone.ui.search.SearchResultsFragment;

import java.io.Serializable;

/**
 * Search tabs: position 0 is a BookSearchFragment, and 1 and 2 are SearchResultsFragments. Each
 * tab's last non-null result is cached, so a recreated fragment is filled right away.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter
        implements LoaderManager.LoaderCallbacks<Bundle> {
  private final Context context;
  private final String[] titles;
  private final SparseArray<BaseSearchFragment> fragments = new SparseArray<>();
  /**
   * Keyed by tab position: 0 main results, 1 extra authors, 2 extra readers.
   */
  private final SparseArray<Serializable> savedData = new SparseArray<>();

  public SearchPagerAdapter(@NonNull FragmentManager fm, Context context) {
    // Only the selected tab is resumed under this behaviour.
    super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    this.context = context;
    this.titles = this.context.getResources().getStringArray(R.array.search_page_titles);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    BaseSearchFragment fragment = (BaseSearchFragment)super.instantiateItem(container, position);
    fragments.put(position, fragment);
    // A tab with nothing cached yet receives null.
    fragment.setResults(savedData.get(position));
    return fragment;
  }

  @NonNull
  @Override
  public BaseSearchFragment getItem(int position) {
    switch (position) {
      case 0:
        return new BookSearchFragment();
      case 1:
      case 2:
        return new SearchResultsFragment();
    }

    return new BookSearchFragment();
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    fragments.remove(position);
    super.destroyItem(container, position, object);
  }

  @Override
  public int getCount() {
    // getItem handles positions 0 to 2; any further title would get another BookSearchFragment.
    return titles.length;
  }

  @NonNull
  @Override
  public Loader<Bundle> onCreateLoader(int id, Bundle args) {
    // The id and args are ignored; every loader is a SearchLoader built from the context alone.
    return new SearchLoader(context);
  }

  @Override
  public void onLoadFinished(
          @NonNull Loader<Bundle> loader,
          Bundle data) {

    Serializable searchData = null;
    Serializable extraAuthors = null;
    Serializable extraReaders = null;
    // A missing bundle, or a nonzero error_message int, leaves all three parts null.
    if (data != null && data.getInt("error_message", 0) == 0) {
      searchData = data.getSerializable("data");
      extraAuthors = data.getSerializable("data_extra_authors");
      extraReaders = data.getSerializable("data_extra_readers");
    }

    // The cache only takes non-null parts, so after an error it still holds the previous results.
    if (searchData != null) {
      savedData.put(0, searchData);
    }
    if (extraAuthors != null) {
      savedData.put(1, extraAuthors);
    }
    if (extraReaders != null) {
      savedData.put(2, extraReaders);
    }

    // Live tabs get each part even when it is null.
    if (fragments.get(0) != null) {
      fragments.get(0).setResults(searchData);
    }

    if (fragments.get(1) != null) {
      fragments.get(1).setResults(extraAuthors);
    }

    if (fragments.get(2) != null) {
      fragments.get(2).setResults(extraReaders);
    }
  }

  /**
   * Nothing is released on reset; the cache and the fragments keep their last results.
   */
  @Override
  public void onLoaderReset(@NonNull Loader<Bundle> loader) {
  }
}
