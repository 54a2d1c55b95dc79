/*
 * Creates Dagger components on demand and caches them so later callers reuse the same instance.
 * initialize builds the app component and must run before any activity or fragment component is
 * requested, because each activity component is built on top of it. Activity components are cached
 * by activity class name. Fragment components are cached by that name plus a hash of the
 * fragment's arguments, and each is built from its activity's component.
 */
package com.zenvivex.patephone.di

import android.app.Activity
import android.app.Application
import androidx.fragment.app.Fragment
import com.zenvivex.patephone.PatephoneApplication
import com.zenvivex.patephone.di.component.ActivityComponent
import com.zenvivex.patephone.di.component.AppComponent
import com.zenvivex.patephone.di.component.DaggerActivityComponent
import com.zenvivex.patephone.di.component.DaggerAppComponent
import com.zenvivex.patephone.di.component.DaggerFragmentComponent
import com.zenvivex.patephone.di.component.FragmentComponent
import com.zenvivex.patephone.di.module.ActivityModule
import com.zenvivex.patephone.di.module.AppModule
import com.zenvivex.patephone.di.module.FragmentModule

/**
 * Component manager - creates and keeps references to the Dagger components
 */
class ComponentManager private constructor() {
    /**
     * Null until initialize runs; each initialize call replaces it.
     */
    private var appComponent: AppComponent? = null

    /**
     * Keyed by Activity.localClassName, so a later instance of the same activity class gets the
     * component, and the Activity held by its ActivityModule, built for the first instance.
     */
    private val activityComponents: HashMap<String, ActivityComponent> = HashMap()
    private val fragmentComponents: HashMap<String, FragmentComponent> = HashMap()

    // returns activity specific Dependency Injection Component
    fun getActivityComponent(activity: Activity): ActivityComponent {
        return activityComponents[getActivityName(activity)]
            ?: buildActivityComponent(activity)
                .apply { activityComponents[getActivityName(activity)] = this }
    }

    // returns Fragment Dependency Injection Component
    fun getFragmentComponent(fragment: Fragment): FragmentComponent {
        // the hashCode of the fragment's arguments is part of the key,
        // so fragments with other arguments get their own FragmentComponent
        val arguments = fragment.arguments
        var argsHash = ""
        if (arguments != null) {
            argsHash = "" + arguments.hashCode()
        }

        // Throws if the fragment is not attached to an activity.
        val activity = fragment.activity!!

        // Example: activity name ui.MainActivity with arguments hashing to 12345 gives the key
        // ui.MainActivity12345; with no arguments the key is just ui.MainActivity.
        val fragmentKey = getActivityName(activity) + argsHash
        val activityComponent = getActivityComponent(activity)

        return fragmentComponents[fragmentKey]
            ?: DaggerFragmentComponent.builder()
                .setActivityComponent(activityComponent)
                .setFragmentModule(FragmentModule(fragment))
                .build()
                .apply { fragmentComponents[fragmentKey] = this }
    }

    fun initialize(application: Application) {
        // init App Dependency Injection Component
        appComponent = DaggerAppComponent.builder()
            .setAppModule(AppModule(application))
            .build()
        // Throws ClassCastException if the application is not a PatephoneApplication.
        appComponent!!.inject(application as PatephoneApplication)
    }

    // builds the activity component on top of the app component
    private fun buildActivityComponent(activity: Activity): ActivityComponent {
        return DaggerActivityComponent.builder()
            .setAppComponent(appComponent)
            .setActivityModule(ActivityModule(activity))
            .build()
    }

    fun getActivityName(activity: Activity): String {
        return activity.localClassName
    }

    private object SingletonHolder {
        val instance: ComponentManager = ComponentManager()
    }

    companion object {
        /**
         * Created on first access; lazy's default mode synchronizes that first creation.
         */
        val instance: ComponentManager by lazy { SingletonHolder.instance }
    }
}
