/*
 * Binds Context to the given activity itself rather than the application context.
 */
package com.zenvivex.patephone.di.module

import android.app.Activity
import android.content.Context
import dagger.Module
import dagger.Provides

@Module
class ActivityModule(private val activity: Activity) {

    @Provides
    fun provideContext(): Context {
        return activity
    }
}
