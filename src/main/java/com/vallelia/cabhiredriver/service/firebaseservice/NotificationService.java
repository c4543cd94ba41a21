/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived skips
 * messages with no data entries. Otherwise it downloads the picture named by the "IMAGE" entry and
 * passes the "MESSAGE" entry to showNotification as the text. showNotification makes sure the
 * channel exists and posts the notification, adding the picture only when the download returned
 * one.
 */
package com.vallelia.cabhiredriver.service.firebaseservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.vallelia.cabhiredriver.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // A message with an empty data map shows nothing; a missing "IMAGE" key still reaches
        // getBitmapFromUrl, which then returns null.
        if (remoteMessage.getData().size() > 0) {
            Bitmap bitmap = getBitmapFromUrl(remoteMessage.getData().get("IMAGE"));
            showNotification(remoteMessage.getData().get("MESSAGE"), bitmap);
        }
    }

    private void showNotification(String messageBody, Bitmap bitmap) {
        String channelId = "push_channel";
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification must name an existing channel, so the channel is created
            // before posting.
            manager.createNotificationChannel(new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true);
        if (bitmap != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }
        // The fixed id 0 makes each new message replace the previous notification instead of
        // adding another.
        manager.notify(0, builder.build());
    }

    /**
     * Returns null on any failure, such as a null or malformed URL, a network error, or data
     * BitmapFactory cannot decode, and the notification is then text only. The download runs on
     * the calling thread.
     */
    public Bitmap getBitmapFromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
