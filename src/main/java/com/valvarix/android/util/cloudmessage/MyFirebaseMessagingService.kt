package com.valvarix.android.util.cloudmessage

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.valvarix.android.R
import com.valvarix.android.constant.Constants
import com.valvarix.android.constant.SharePreferenceKeysValues
import com.valvarix.android.model.firestore.FireStoreApiImplementation
import com.valvarix.android.util.cache.CacheManager2
import com.valvarix.android.view.SplashActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * A message with an orderId is a new merchant order: it sets the menu tab's new-order flag.
     * Any other message is a post notification, and num is how many of those are in the status bar.
     * A tap opens SplashActivity with the message's data (postId, merchantId, orderId) as extras.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val type = if (data.containsKey("orderId")) TYPE_MERCHANT_ORDER else TYPE_POST
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                getString(R.string.tab_create_notification), NotificationManager.IMPORTANCE_DEFAULT))
        }

        val intent = Intent(this, SplashActivity::class.java)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        val id = ++notificationId
        val pendingIntent = PendingIntent.getActivity(this, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(remoteMessage.notification?.title)
            .setContentText(remoteMessage.notification?.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(type.toString(), id, notification)

        if (type == TYPE_MERCHANT_ORDER) {
            CacheManager2.storeBoolean(SharePreferenceKeysValues.SP_UNREAD_NEW_MERCHANT_ORDER_NUM, true)
        }
        val num = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            manager.activeNotifications.count { it.tag == type.toString() } else 1
        val broadcast = Intent(Constants.BroadcastAction_Notification)
        broadcast.putExtra("type", type)
        broadcast.putExtra("num", num)
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
    }

    /**
     * Does nothing when no one is signed in; BaseViewModel sends the token again at the next sign-in.
     */
    override fun onNewToken(token: String) {
        FireStoreApiImplementation.updateUserFCMToken(token)
    }

    companion object {
        const val TYPE_POST = 0
        const val TYPE_MERCHANT_ORDER = 1
        private const val CHANNEL_ID = "notifications"
        private var notificationId = 0
    }
}
