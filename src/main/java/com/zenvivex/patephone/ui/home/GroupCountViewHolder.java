/*
 * Shows a genre's name and its book count as a plain number in two labels.
 */
package com.zenvivex.patephone.ui.home;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;
import com.zenvivex.patephone.model.Genre;

public class GroupCountViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleLabel;
    private final TextView countLabel;

    public GroupCountViewHolder(View view) {
        super(view);

        titleLabel = view.findViewById(R.id.label_title);
        countLabel = view.findViewById(R.id.label_count);
    }

    public void bind(Genre group) {
        titleLabel.setText(group.getName());
        // String.valueOf matters because setText with an int would look up a string resource with
        // that id instead of showing the number.
        countLabel.setText(String.valueOf(group.getBooksNumber()));
    }
}
