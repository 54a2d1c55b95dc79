/*
 * Exposes the genre repository to holders of an activity component.
 */
package com.zenvivex.patephone.di.component

import com.zenvivex.patephone.repository.GenreRepository

interface ActivityComponent {
    fun getGenreRepository(): GenreRepository
}
