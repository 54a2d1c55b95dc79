/*
 * A Dagger module with no provider methods; its constructor ignores the fragment it receives.
 */
package com.zenvivex.patephone.di.module;

import androidx.fragment.app.Fragment;

import dagger.Module;

@Module
public final class FragmentModule {
  public FragmentModule(Fragment fragment) {}
}
