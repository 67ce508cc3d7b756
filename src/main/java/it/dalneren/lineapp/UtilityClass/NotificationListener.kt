/*
 * Firebase messaging service that keeps the stored token current and passes incoming notifications
 * to the rest of the app as a local broadcast. onCreate prepares AppPreferences and the
 * broadcaster before any message arrives. Each message first makes sure the notification channel
 * exists on Android O and later, then handleMessage relays it on the main thread.
 */
package it.dalneren.lineapp.UtilityClass

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import it.dalneren.lineapp.R

class NotificationListener : FirebaseMessagingService() {

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }

    private var broadcaster: LocalBroadcastManager? = null
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Notification channels exist only from API 26, and creating one again with the same id
        // does not make a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.channel_name)// The user-visible name of the channel.
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val CHANNEL_ID = "it.dalneren.lineapp.notification_channel"
            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.description = description
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }

        handleMessage(remoteMessage)

    }

    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onNewToken(token: String) {
        AppPreferences.token = token
        super.onNewToken(token)
    }

    private fun handleMessage(remoteMessage: RemoteMessage) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // Only messages carrying a notification payload are broadcast, and data-only messages
            // send nothing. Receivers listen for the NuovaNotifica action and read count, which is
            // always 1.
            if (remoteMessage.notification != null) {
                val intent =  Intent("NuovaNotifica")
                intent.putExtra("count", 1)
                if (broadcaster != null)
                    broadcaster!!.sendBroadcast(intent)
            }
        }
    }

}
