/*
 * Injects GenresFragment with dependencies from the fragment-level graph.
 */
package com.zenvivex.patephone.di.component

import com.zenvivex.patephone.ui.genres.GenresFragment

interface FragmentComponent {
    fun inject(fragment: GenresFragment)
}
