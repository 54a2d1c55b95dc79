/*
 * Base for search result pages that accept results as a Serializable.
 */
package com.zenvivex.patephone.ui.search;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

public abstract class BaseSearchFragment extends Fragment {
    public abstract void setResults(Serializable results);
}
