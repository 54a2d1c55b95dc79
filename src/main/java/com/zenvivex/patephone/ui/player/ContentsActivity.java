/*
 * Hosts a book's contents screen. It reads a ChapterList under "contents" and a Book under "book"
 * from the starting Intent and hands both to a new ContentsFragment as arguments. The book title
 * appears in the action bar in the custom font. Phones are locked to portrait, and the up button
 * finishes the activity.
 */
package com.zenvivex.patephone.ui.player;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.Analytics;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.ChapterList;

public class ContentsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // is_tablet is a resource boolean, so the portrait lock applies only on configurations
        // where it is false.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_singlepane_empty);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            try {
                setSupportActionBar(toolbar); // Add the toolbar as the activity's app bar
                // Zero elevation removes the toolbar shadow; ContentsFragment gives its tab strip
                // an elevation instead.
                ViewCompat.setElevation(toolbar, 0);
            } catch (Throwable t) {
                // Toolbar setup failures are ignored
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Both extras are expected; book is dereferenced below for its title.
        ChapterList contents = (ChapterList) getIntent().getSerializableExtra("contents");
        Book book = (Book) getIntent().getSerializableExtra("book");

        Bundle arguments = new Bundle();
        arguments.putSerializable("contents", contents);
        arguments.putSerializable("book", book);

        Fragment fragment = new ContentsFragment();
        fragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps whatever fragment root_container currently holds for this one.
        transaction.replace(R.id.root_container, fragment);
        transaction.commit();

        SpannableString s = new SpannableString(book.getTitle());
        s.setSpan(new CustomTypefaceSpan(this, "OpenSans-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The span applies OpenSans-Regular to the whole title, from index 0 to its length.
        getSupportActionBar().setTitle(s);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, so returning to this screen counts as a new view.
        Analytics.reportScreenView(ContentsActivity.class.getSimpleName());
    }
}
