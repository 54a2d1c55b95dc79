package com.zenvivex.patephone.ui.decorations;

import android.content.Context;
import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvivex.freelibrary.R;

/**
 * Adds horizontal spacing before every item except the first.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpaceItemDecoration(Context context) {
        // getDimensionPixelSize rounds to whole pixels, so the offsets stay integral.
        spacing = context.getResources().getDimensionPixelSize(R.dimen.default_space_half);
    }

    // Every item except the first one gets a left offset of the spacing.
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (itemPosition > 0) {
            outRect.set(spacing, 0, 0, 0);
        }
    }
}
