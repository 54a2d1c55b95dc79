/*
 * Switches a list between grid and text layouts.
 */
package com.zenvivex.patephone.ui.genres;

interface LayoutModeListener {
    void setGridLayout(boolean isGridLayout);
}
