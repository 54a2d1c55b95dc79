/*
 * Receives the new item count after an adapter replaces its list.
 */
package com.zenvivex.patephone.adapters;

public interface CountListener {
    void onCountChanged(int count);
}
