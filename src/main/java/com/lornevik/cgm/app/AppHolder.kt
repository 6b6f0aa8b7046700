/*
 * Holds the Application, its application context and the app-wide coroutine scope; init must run
 * before any property is read, or lateinit throws UninitializedPropertyAccessException.
 */
package com.lornevik.cgm.app

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope

object AppHolder {

    lateinit var application: Application
        private set

    lateinit var context: Context
        private set

    lateinit var appScope: CoroutineScope
        private set

    fun init(application: Application, scope: CoroutineScope) {
        this.application = application
        this.context = application.applicationContext
        this.appScope = scope
    }

}
