package com.zenvivex.patephone.ui.genres;

/**
 * Sets the injected members of GenresFragment, for the hand-written Dagger components.
 */
public final class GenresFragmentMembersInjector {
    private GenresFragmentMembersInjector() {
    }

    public static void injectPresenter(GenresFragment instance, GenresPresenter presenter) {
        instance.presenter = presenter;
    }
}
