/*
 * ListView adapter that shows genres as plates built by GenreGroupViewHolder, fed by a loader that
 * delivers a Bundle. onLoadFinished copies the Bundle's "data" list into the adapter's own list
 * through setItems, and onLoaderReset empties it.
 */
package com.zenvivex.patephone.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.Loader;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.ui.home.GenreGroupViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GenreBooksAdapter extends LoaderListAdapter {
    private final AppCompatActivity activity;
    private final List<Genre> items;
    private final LayoutInflater inflater;
    private final View.OnClickListener clickListener;

    public GenreBooksAdapter(AppCompatActivity activity, View.OnClickListener clickListener) {
        this.inflater = LayoutInflater.from(activity);
        this.clickListener = clickListener;
        this.items = new ArrayList<>();
        this.activity = activity;
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // A missing "error_message" reads as 0, so only a Bundle with a non-zero error code keeps
        // the current items. The "data" value must be a List<Genre> for the cast to hold.
        if (data.getInt("error_message", 0) == 0) {
            setItems((List<Genre>) data.getSerializable("data"));
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GenreGroupViewHolder holder;
        // A new row is inflated only when the ListView has none to recycle. The holder is kept in
        // the view's tag and reused for recycled rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_genre_books_plate, parent, false);
            holder = new GenreGroupViewHolder(convertView, clickListener, activity);
            convertView.setTag(holder);
        } else {
            holder = (GenreGroupViewHolder) convertView.getTag();
        }
        final Genre genre = getItem(position);
        holder.bind(genre);
        return convertView;
    }

    @Override
    public Genre getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public List<Genre> getItems() {
        // Returns the live internal list; callers that change it must call notifyDataSetChanged
        // themselves.
        return items;
    }

    @Override
    public void setItems(List<Genre> items) {
        // A null list is ignored and the current items stay.
        if (items != null) {
            this.items.clear();
            notifyDataSetChanged();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }
}
