/*
 * Abstract ListView adapter over a list of genres that also takes the results of a Bundle loader,
 * so genre adapters can be driven through one type.
 */
package com.zenvivex.patephone.adapters;

import android.os.Bundle;
import android.widget.BaseAdapter;

import androidx.loader.content.Loader;

import com.zenvivex.patephone.model.Genre;

import java.util.List;

public abstract class LoaderListAdapter extends BaseAdapter {
    public abstract List<Genre> getItems();
    public abstract void setItems(List<Genre> items);
    public abstract void onLoadFinished(Loader<Bundle> loader, Bundle data);
    public abstract void onLoaderReset(Loader<Bundle> loader);
}
