/*
 * Finds the Activity behind any Context by following ContextWrapper base contexts until one is an
 * Activity or the chain ends.
 */
package com.fenneria

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The Activity behind [this] context (unwrapping ContextWrappers), or null. */
fun Context.activityHostOrNull(): Activity? {
    var c: Context? = this
    while (c != null) {
        if (c is Activity) return c
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * Renamed on the JVM because this function and the extension above have the same Java signature.
 */
@JvmName("activityHostOf")
fun activityHostOrNull(ctx: Context): Activity? = ctx.activityHostOrNull()
