/*
 * Single-method callback that hands a series, typed as Genre, onward.
 */
package com.zenvivex.patephone.shared;

import com.zenvivex.patephone.model.Genre;

public interface SeriesListener {
    void onSeries(Genre series);
}
