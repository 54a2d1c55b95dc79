/*
 * ListView adapter that shows genres as text rows built by GroupCountViewHolder, filled from a
 * loader's Bundle the same way as GenreBooksAdapter. Items are replaced as a whole by setItems and
 * emptied by onLoaderReset.
 */
package com.zenvivex.patephone.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.Loader;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Genre;
import com.zenvivex.patephone.ui.home.GroupCountViewHolder;

import java.util.ArrayList;
import java.util.List;

public class TextListAdapter extends LoaderListAdapter {
    private final Context context;
    private final List<Genre> items;

    public TextListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // Only an absent or zero "error_message" lets the result through; otherwise the previous
        // items remain shown.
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
        final GroupCountViewHolder holder;
        // Inflates from the stored context only when there is no recycled row; recycled rows carry
        // their holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_text_list, parent, false);
            holder = new GroupCountViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupCountViewHolder) convertView.getTag();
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
        // The returned list is the adapter's own, so edits made through it need a
        // notifyDataSetChanged.
        return items;
    }

    @Override
    public void setItems(List<Genre> items) {
        if (items != null) {
            // Null input is ignored. Otherwise the old items are cleared and the given ones are
            // added to the adapter's own list.
            this.items.clear();
            notifyDataSetChanged();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }
}
