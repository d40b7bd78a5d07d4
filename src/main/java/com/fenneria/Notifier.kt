/*
 * Posts a top-up notification, creating its channel on each call.
 */
package com.fenneria

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** System notifications of the app. */
object Notifier {
    private const val CHANNEL_TOPUP = "topup"

    /** An approved top-up: one notification on its own channel. */
    fun showTopup(ctx: Context, title: String, text: String) {
        // Without a NotificationManager it quietly does nothing.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_TOPUP, title, NotificationManager.IMPORTANCE_DEFAULT)
        )
        val n = Notification.Builder(ctx, CHANNEL_TOPUP)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // The id is the current time cut to Int, so notifications posted at different moments get
        // different ids.
        nm.notify(System.currentTimeMillis().toInt(), n)
    }
}
