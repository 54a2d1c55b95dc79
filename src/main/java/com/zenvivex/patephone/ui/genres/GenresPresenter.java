package com.zenvivex.patephone.ui.genres;

import com.zenvivex.patephone.repository.GenreRepository;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the genre list for GenresFragment from GenreRepository, all genres in one page.
 */
public class GenresPresenter {
    private final GenreRepository repository;
    private GenresFragment view;
    private Disposable request;

    public GenresPresenter(GenreRepository repository) {
        this.repository = repository;
    }

    public void attachView(GenresFragment view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
        if (request != null) {
            request.dispose();
        }
    }

    /**
     * The view gets the genres, or null when the request fails.
     */
    public void loadGenres() {
        if (request != null) {
            request.dispose();
        }
        request = repository.getGenres(0, 1024)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (view != null) {
                        view.showGenres(response.isSuccess() ? response.getGenres() : null);
                    }
                }, error -> {
                    if (view != null) {
                        view.showGenres(null);
                    }
                });
    }
}
