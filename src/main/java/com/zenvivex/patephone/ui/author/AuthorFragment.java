/*
 * Author screen that loads one author by id and then fills itself with a child fragment chosen by
 * the result. newInstance passes the id and an optional name, and onCreate reads them and starts
 * loader 5, whose SingleItemLoader result reaches onLoadFinished. On success the loaded full name
 * becomes the toolbar title. A description that is empty once HTML is stripped selects a plain
 * AuthorBooksFragment, and any other text selects AuthorTabsFragment. A failed or empty load shows
 * a toast and pops the back stack, while showElevation records the choice so onResume can restore
 * the shared toolbar's elevation.
 */
package com.zenvivex.patephone.ui.author;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.loaders.SingleItemLoader;
import com.zenvivex.patephone.model.Author;
import com.zenvivex.patephone.shared.Titled;
import com.zenvivex.patephone.ui.SearchMenuFragment;

import junit.framework.Assert;

public class AuthorFragment extends SearchMenuFragment
        implements LoaderManager.LoaderCallbacks<Bundle>, Titled {

    private int authorId;
    private String authorName;
    /**
     * Set once data arrives, so a recreated view hides the progress bar.
     */
    private boolean loaded = false;

    /**
     * False while the tabs child is shown; onResume reads it to flatten or raise the toolbar.
     */
    private boolean showElevation = true;

    public static AuthorFragment newInstance(int id, String name) {
        final Bundle arguments = new Bundle();
        arguments.putInt("authorId", id);
        if (name != null) {
            arguments.putString("authorName", name);
        }

        final AuthorFragment fragment = new AuthorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        Assert.assertNotNull("Arguments cannot be null", arguments);
        // getInt yields 0 when the id is missing, and authorName stays null when newInstance got
        // no name.
        authorId = arguments.getInt("authorId");
        authorName = arguments.getString("authorName");
        // The id 5 must match the one passed in onDestroy(), and this fragment receives the loader
        // callbacks. The fragment's own LoaderManager keeps stacked author screens apart.
        getLoaderManager().initLoader(5, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar belongs to the activity and is shared, so its elevation is re-applied each
        // time this screen resumes.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (showElevation) {
            ViewCompat.setElevation(toolbar,
                         getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
        } else {
            ViewCompat.setElevation(toolbar, 0.0F);
        }
    }

    @Override
    public SpannableString getTitle() {
        SpannableString title;
        // A missing name gives an empty string, so the font span covers 0 to 0 and the title is
        // blank.
        if (TextUtils.isEmpty(authorName)) {
            title = new SpannableString("");
        } else {
            title = new SpannableString(authorName);
        }
        title.setSpan(new CustomTypefaceSpan(getContext(), "OpenSans-Regular.ttf"),
                      0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    @Override
    public String getKind() {
        return "Author";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_loading, container, false);
        if (loaded) {
            view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // The loader id and args are ignored; every loader this fragment creates fetches authorId.
        return new SingleItemLoader(getContext(), authorId);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // An error_message of 0, which is also the default when the key is absent, means the load
        // succeeded.
        int error = data.getInt("error_message", 0);
        if (error == 0) {
            Author author = (Author) data.getSerializable("data");
            if (author == null) {
                Toast.makeText(getContext(), R.string.failed_load_author_data, Toast.LENGTH_SHORT).show();
                try {
                    // popBackStackImmediate throws IllegalStateException once the state is saved;
                    // that case is swallowed and the screen stays.
                    getFragmentManager().popBackStackImmediate();
                } catch (IllegalStateException ignore) {
                    // ignored
                }
                return;
            }

            loaded = true;
            authorName = author.getFullName();

            // The stripped text only decides which child to show. For example, a description of
            // "<p> </p>" becomes "" after fromHtml and trim, so the books list is shown. The child
            // fragments receive the full Author.
            String descriptionStripped = author.getDescription();
            if (descriptionStripped != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    //noinspection deprecation
                    descriptionStripped =
                            Html.fromHtml(author.getDescription()).toString().trim();
                } else {
                    descriptionStripped =
                            Html.fromHtml(author.getDescription(), Html.FROM_HTML_MODE_LEGACY)
                                .toString().trim();
                }
            }

            final View view = getView();
            // Without a view, only loaded and authorName change and no child fragment is added.
            if (view != null) {
                Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                // A link gives only the id: the loaded name titles the screen.
                toolbar.setTitle(getTitle());
                view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                if (TextUtils.isEmpty(descriptionStripped)) {
                    showElevation = true;
                    ViewCompat.setElevation(toolbar,
                                      getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
                    FragmentTransaction fragmentTransaction =
                            getChildFragmentManager().beginTransaction();
                    fragmentTransaction.replace(
                            R.id.root_container, AuthorBooksFragment.newInstance(author));
                    // commit schedules the replacement rather than running it at once.
                    fragmentTransaction.commit();
                } else {
                    showElevation = false;
                    ViewCompat.setElevation(toolbar, 0.0F);
                    FragmentTransaction fragmentTransaction =
                            getChildFragmentManager().beginTransaction();
                    fragmentTransaction.replace(
                            R.id.root_container, AuthorTabsFragment.newInstance(author));
                    fragmentTransaction.commit();
                }
            }
        } else {
            Toast.makeText(getContext(), R.string.failed_load_author_data, Toast.LENGTH_SHORT).show();
            try {
                getFragmentManager().popBackStackImmediate();
            } catch (IllegalStateException ignore) {
                // ignored
            }
        }
    }

    /**
     * No loaded data is held here, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Bundle> loader) {

    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(5);
        super.onDestroy();

    }

}
