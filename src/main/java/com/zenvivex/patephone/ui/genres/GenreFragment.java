package com.zenvivex.patephone.ui.genres;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.shared.Titled;

/**
 * One genre's screen: the list of its sub-genres when it has any, otherwise its books. The menu
 * switches the sub-genre list between book strips and a plain list.
 */
public class GenreFragment extends Fragment implements Titled {
    private Genre genre;
    private boolean gridLayout;

    public static GenreFragment newInstance(Genre genre) {
        Bundle args = new Bundle();
        args.putSerializable("genre", genre);
        GenreFragment fragment = new GenreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        genre = (Genre) getArguments().getSerializable("genre");
        setHasOptionsMenu(genre.hasSubgenres());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_genre, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new sub-genre list starts with book strips.
        gridLayout = true;
        if (getChildFragmentManager().findFragmentById(R.id.root_container) == null) {
            Fragment content = genre.hasSubgenres()
                    ? SubGenreListFragment.newInstance(genre.getId())
                    : GenreBooksFragment.newInstance(genre.getId());
            getChildFragmentManager().beginTransaction().replace(R.id.root_container, content).commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.genre_layout, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_layout_mode).setTitle(gridLayout ? R.string.genre_layout_list : R.string.genre_layout_grid);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment content = getChildFragmentManager().findFragmentById(R.id.root_container);
        if (item.getItemId() == R.id.action_layout_mode && content instanceof LayoutModeListener) {
            gridLayout = !gridLayout;
            ((LayoutModeListener) content).setGridLayout(gridLayout);
            getActivity().invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public SpannableString getTitle() {
        final Context context = getContext();

        // A genre opened from a link has only its id.
        SpannableString title = new SpannableString(genre.getName() != null ? genre.getName() : "");
        title.setSpan(new CustomTypefaceSpan(context, "OpenSans-Regular.ttf"), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    @Override
    public String getKind() {
        return "Genre";
    }
}
