/*
 * Runs the foreground service that keeps an assistance session alive while the app is in the
 * background, with an ongoing notification whose tap returns to MainActivity and whose action ends
 * the session. Each start either handles the END action, which hangs up the engine and stops the
 * service, or posts the notification and enters the foreground. The foreground types are chosen
 * from the engine's microphone and screen-sharing state. Success is signalled through
 * foregroundReady and failure through report, and START_NOT_STICKY keeps the system from
 * restarting the service after it is killed.
 */
package com.melnovo.link

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val engine = (application as EhelpApp).engine
        // The notification's end action sends an intent with action END to this same service, and
        // it is handled here before any notification is built.
        if (intent?.action == "END") {
            engine.hangup()
            stopSelf()
            return START_NOT_STICKY
        }

        val channel = NotificationChannel("call", "远程协助", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        val open = PendingIntent.getActivity(
            this, 0, MainActivity.openIntent(this),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, CallService::class.java).setAction("END"),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "call")
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setContentTitle("快帮帮 协助进行中")
            .setContentText("点击返回，可随时结束协助")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "结束协助", stop).build())
            .build()

        var type = 0
        // Types are OR-ed together, so on Android 11 or later with a microphone and active sharing
        // the result is MICROPHONE | MEDIA_PROJECTION; with neither, it stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && engine.hasMic()) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (engine.projectionPending || engine.sharing)) {
            type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        }
        try {
            // Before Android Q, startForeground takes no type argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(20, notification, type)
            else startForeground(20, notification)
            engine.foregroundReady()
        } catch (_: Exception) {
            engine.report("前台服务无法启动，请返回 快帮帮 后重试")
            stopSelf()
        }
        return START_NOT_STICKY
    }
}
