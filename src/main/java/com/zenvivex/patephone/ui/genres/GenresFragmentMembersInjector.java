package com.zenvivex.patephone.ui.genres;

/**
 * Sets the injected members of BaseFragment, for the hand-written Dagger components.
 */
public final class GenresFragmentMembersInjector {
    private GenresFragmentMembersInjector() {
    }

    public static void injectPresenter(BaseFragment instance, GenresPresenter presenter) {
        instance.presenter = presenter;
    }
}
