/*
 * Shows an author's HTML description as styled text with clickable links. newInstance stores the
 * Author under "data", and onViewCreated finds the label. onActivityCreated runs after the view is
 * created, so it can read the Author back and render it through showDescription, which writes to
 * that label.
 */
package com.zenvivex.patephone.ui.author;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Author;

import junit.framework.Assert;

public class AboutAuthorFragment extends Fragment {

    private TextView descriptionLabel;

    public static AboutAuthorFragment newInstance(Author author) {
        final Bundle arguments = new Bundle();
        arguments.putSerializable("data", author);

        final AboutAuthorFragment fragment = new AboutAuthorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle args = getArguments();
        // Assert.assertNotNull throws an AssertionFailedError with this message, so a fragment
        // built without newInstance fails here.
        Assert.assertNotNull("Arguments can't be null. Please run newInstance(Author author)", args);

        final Author author = (Author) args.getSerializable("data");
        Assert.assertNotNull("Author cannot be null", author);

        showDescription(author);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_author, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        descriptionLabel = view.findViewById(R.id.author_description_label);
        // LinkMovementMethod makes the link spans produced by Html.fromHtml respond to taps.
        descriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showDescription(Author author) {
        // A null description clears the label instead of leaving old text.
        if (author.getDescription() == null) {
            descriptionLabel.setText(null);
        } else {
            // FROM_HTML_MODE_LEGACY is used from API 24, and the one-argument form below that;
            // both turn tags into spans.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionLabel.setText(
                        Html.fromHtml(author.getDescription(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                descriptionLabel.setText(Html.fromHtml(author.getDescription()));
            }

        }
    }
}
