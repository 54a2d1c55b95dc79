/*
 * Base fragment that adds a search menu. onCreate opts in, without which onCreateOptionsMenu is
 * never called, and subclasses such as AuthorFragment inherit both steps.
 */
package com.zenvivex.patephone.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zenvivex.freelibrary.R;

public class SearchMenuFragment extends Fragment {

    // Inflates the search menu and tints the search icon with the action bar text color.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_base, menu);

        MenuItem menuItem = menu.findItem(R.id.action_search);
        Drawable drawable = menuItem.getIcon();
        // mutate() gives this icon its own state, so the color filter does not tint other
        // drawables loaded from the same resource.
        drawable.mutate().setColorFilter(
                getResources().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_IN);
        menuItem.setIcon(drawable);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

}
