/*
 * Lists a book's chapters from the "contents" ChapterList argument. A tap broadcasts a
 * "player.seek" command with the book and the chapter start in seconds, then finishes the host
 * activity. The empty-list text is styled the same way as in BookmarksFragment. ChaptersAdapter
 * wraps the chapter list directly and treats a null list as empty.
 */
package com.zenvivex.patephone.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.helpers.TimeFormatter;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.model.Chapter;
import com.zenvivex.patephone.model.ChapterList;

import java.util.List;

public class TocFragment extends ListFragment {
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Activity context = getActivity();
        // Nothing is sent when getActivity() returns null.
        if (context == null) {
            return;
        }

        // getItem returns the Chapter at that position in the adapter's list.
        Chapter chapter = (Chapter) getListAdapter().getItem(position);
        Book book = (Book) getArguments().getSerializable("book");
        Intent intent = new Intent("player.command");
        intent.putExtra("player.command", "player.seek");
        intent.putExtra("book", book);
        // Chapter times are milliseconds; dividing by 1000 truncates, e.g. 125500 ms becomes 125
        // s.
        intent.putExtra("seconds", chapter.getTimeMillis() / 1000L);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        context.finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setEmptyText creates the empty view fetched next, which shows when the adapter's count
        // is 0.
        setEmptyText(getString(R.string.no_toc));
        TextView emptyView = (TextView) getListView().getEmptyView();
        SpannableString s = new SpannableString(emptyView.getText());
        s.setSpan(new CustomTypefaceSpan(getActivity(), "OpenSans-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyView.setText(s);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            emptyView.setTextColor(getResources().getColor(R.color.text_3, null));
        } else {
            emptyView.setTextColor(getResources().getColor(R.color.text_3));
        }
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        ChapterList chapterList = (ChapterList) getArguments().getSerializable("contents");
        // A missing ChapterList gives a null list, which getCount reports as 0, so the empty text
        // shows.
        ChaptersAdapter adapter = new ChaptersAdapter(getActivity(),
                chapterList != null ? chapterList.getChapters() : null);
        setListAdapter(adapter);
    }

    private class ChaptersAdapter extends BaseAdapter {
        /**
         * May be null; getCount then returns 0, so the list requests no items.
         */
        private final List<Chapter> items;
        private final LayoutInflater inflater;

        ChaptersAdapter(Context context, List<Chapter> items) {
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Positions come from the list view, within 0 to getCount() - 1.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions themselves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one, and inflates item_chapter only
            // otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_chapter, parent, false);
            }

            Chapter item = items.get(position);
            TextView title = convertView.findViewById(R.id.label_title);
            title.setText(item.getName());

            TextView time = convertView.findViewById(R.id.label_time);
            // Passed straight through as milliseconds; bookmark rows convert from seconds before
            // the same call.
            time.setText(TimeFormatter.formatTime(item.getTimeMillis()));

            // The tag holds the position as an Integer, unlike bookmark rows, which are tagged
            // with their row id.
            convertView.setTag(position);

            return convertView;
        }
    }
}
