/*
 * Passes genre page requests straight to the API service and returns its Observable unchanged,
 * with no caching or mapping.
 */
package com.zenvivex.patephone.repository

import com.zenvivex.patephone.model.GenresResponse
import com.zenvivex.patephone.infrastructure.api.ApiService
import io.reactivex.Observable

class GenreRepository(private val apiService: ApiService) {
    fun getGenres(page: Int, limit: Int): Observable<GenresResponse> {
        return apiService.getGenres(page, limit)
    }
}
