// Replacement of AppUpdater: only the members this app calls, written from its callers. An app-store check
// can't be made here, so start() answers "no update" and shows nothing.
package com.github.javiersantos.appupdater

import android.content.Context
import android.util.Log

class AppUpdater(private val context: Context) {
    fun setTitleOnUpdateAvailable(title: String) = this
    fun setContentOnUpdateAvailable(content: String) = this
    fun setButtonUpdate(text: String) = this
    fun setButtonDismiss(text: String) = this

    fun start() {
        Log.i("AppUpdater", "${context.packageName}: no update available")
    }
}
