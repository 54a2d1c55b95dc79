/*
 * Lists the bookmarks stored for one book and lets the user delete one through a long-press
 * context menu. Tapping a bookmark asks the player to seek to its time, then closes the host
 * activity. onActivityCreated opens the bookmark database, reads the Book from the "book" argument
 * and queries that book's rows into a cursor-backed adapter. database and bookmarksCursor are
 * shared by the delete handler and onDestroyView, which closes both. The row's _id reaches the
 * delete handler inside an Intent attached to the menu item, and the seek request goes out as a
 * local "player.command" broadcast.
 */
package com.zenvivex.patephone.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.helpers.CustomTypefaceSpan;
import com.zenvivex.patephone.helpers.TimeFormatter;
import com.zenvivex.patephone.model.Book;
import com.zenvivex.patephone.storage.BookmarkDatabase;

public class BookmarksFragment extends ListFragment {
    /**
     * Read from the "book" argument in onActivityCreated; its id selects which bookmark rows are
     * queried.
     */
    private Book book;
    /**
     * Opened in onActivityCreated and closed in onDestroyView; the delete handler uses it in
     * between.
     */
    private SQLiteDatabase database;
    /**
     * Cursor over this book's rows, selected with SELECT * so the adapter can read the _id, title
     * and timestamp columns.
     */
    private Cursor bookmarksCursor;

    // Handles the delete action of the bookmark context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            Intent intent = item.getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The row id was put under "id" by onCreateContextMenu; getLong returns 0 if
                    // the key is missing.
                    long id = extras.getLong("id");
                    String[] args = new String[] {String.valueOf(id)};
                    // Removes the matching row, e.g. an id of 7 gives args {"7"}.
                    database.delete("bookmarks", "_id LIKE ?", args);
                    // Re-queries after the delete. changeCursor closes the previous cursor, and
                    // bookmarksCursor keeps pointing at the one the adapter holds, so onDestroyView closes
                    // the current cursor.
                    bookmarksCursor = database.rawQuery("SELECT * FROM bookmarks WHERE bookid=" + book.getId(), null);
                    BookmarksAdapter adapter = (BookmarksAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.changeCursor(bookmarksCursor);
                    }
                    // Returning true marks the item as handled, so the superclass is not asked.
                    return true;
                }
            }
        }

        // Other items, or a delete item without its id Intent, fall through to the default
        // handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setEmptyText creates the list's empty TextView, which the next line fetches so it can be
        // restyled with the custom font, colour and size.
        setEmptyText(getString(R.string.no_bookmarks));
        TextView emptyView = (TextView) getListView().getEmptyView();
        SpannableString s = new SpannableString(emptyView.getText());
        s.setSpan(new CustomTypefaceSpan(getActivity(), "OpenSans-Regular.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyView.setText(s);
        // getColor with a theme argument exists from API 23; older devices use the single-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            emptyView.setTextColor(getResources().getColor(R.color.text_3, null));
        } else {
            emptyView.setTextColor(getResources().getColor(R.color.text_3));
        }
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        SQLiteOpenHelper bookmarkDatabase = new BookmarkDatabase(getActivity());
        // The book must be passed as a Serializable under "book"; its id is put into the query
        // below.
        book = (Book) getArguments().getSerializable("book");
        // Opened writable because bookmarks are deleted from this screen. It stays open until onDestroyView
        // closes it.
        database = bookmarkDatabase.getWritableDatabase();
        bookmarksCursor = database.rawQuery("SELECT * FROM bookmarks WHERE bookid=" + book.getId(), null);
        // Flag 0 turns off automatic requery, so the list changes only when a new cursor is
        // swapped in after a delete.
        BookmarksAdapter adapter = new BookmarksAdapter(getActivity(), bookmarksCursor);
        setListAdapter(adapter);

        // Enable the context menu on the list items
        registerForContextMenu(getListView());
    }

    // Releases the cursor and the database
    @Override
    public void onDestroyView() {
        // The cursor is closed before the database it was read from.
        bookmarksCursor.close();
        database.close();
        super.onDestroyView();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is registered on the whole ListView, so menuInfo carries the position of the
        // long-pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        // CursorAdapter.getItem moves the shared cursor to that position and returns it, so _id is
        // read from the pressed row.
        Cursor cursor = (Cursor) adapter.getItem(info.position);
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

        menu.setHeaderTitle(R.string.remove_bookmark_title);
        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.bookmarks, menu);

        MenuItem actionDelete = menu.findItem(R.id.action_delete);
        // The id travels on the item's Intent, which onContextItemSelected reads back under the
        // same "id" key.
        Intent intent = new Intent();
        intent.putExtra("id", id);
        actionDelete.setIntent(intent);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Activity context = getActivity();
        if (context == null) {
            return;
        }

        CursorAdapter adapter = (CursorAdapter) getListAdapter();
        Cursor cursor = (Cursor) adapter.getItem(position);
        // Bookmark timestamps are whole seconds; bindView multiplies them by 1000 for display,
        // while here the value is sent unchanged as seconds.
        int timestamp = cursor.getInt(cursor.getColumnIndexOrThrow("timestamp"));

        // Read again from the arguments rather than the field; both come from the same "book"
        // argument.
        Book book = (Book) getArguments().getSerializable("book");
        Intent intent = new Intent("player.command");
        intent.putExtra("player.command", "player.seek");
        intent.putExtra("book", book);
        intent.putExtra("seconds", (long) timestamp);
        // The seek request carries the book and a position in seconds, e.g. a timestamp of 125
        // asks for 2:05.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Finishing the host activity returns the user to the screen that started it.
        context.finish();
    }

    /**
     * Binds each bookmark row to the item_chapter layout, the same row layout the chapter list
     * uses.
     */
    private class BookmarksAdapter extends CursorAdapter {

        BookmarksAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // Tags the row view with its database id as a Long.
            view.setTag(id);

            TextView title = view.findViewById(R.id.label_title);
            title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

            TextView time = view.findViewById(R.id.label_time);
            // Seconds become milliseconds for TimeFormatter, e.g. 90 becomes 90000.
            time.setText(TimeFormatter.formatTime(cursor.getInt(cursor.getColumnIndexOrThrow("timestamp")) * 1000));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            return inflater.inflate(R.layout.item_chapter, parent, false);
        }
    }
}
