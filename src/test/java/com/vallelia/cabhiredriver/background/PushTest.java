/*
 * Starts NotificationService with the extras of a push message and reads the first notification
 * held by the NotificationManager shadow. In one case a local HttpServer serves the image, and the
 * notification must carry both the MESSAGE text and a picture. The other case sends text alone and
 * expects no picture.
 */
package com.vallelia.cabhiredriver.background;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import com.sun.net.httpserver.HttpServer;
import com.vallelia.cabhiredriver.service.firebaseservice.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.InetSocketAddress;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    // A data message with an image URL posts its text with the downloaded picture.
    @Test
    public void messageWithImagePostsTextAndPicture() throws Exception {
        final byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJ"
                + "AAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // Port 0 lets the system pick a free port, which getAddress() reads back to build the
        // IMAGE URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", exchange -> {
            // The exact length is declared, so the client reads the whole image.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            Notification n = push(new Intent().putExtra("MESSAGE", "Trip assigned")
                    .putExtra("IMAGE", "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png"));
            assertEquals("Trip assigned", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // EXTRA_PICTURE holds the big-picture style's image, so its presence shows the
            // download reached the notification.
            assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        } finally {
            // Stopping with no delay frees the port even when an assertion has failed.
            server.stop(0);
        }
    }

    @Test
    public void messageWithoutImagePostsTextAlone() {
        Notification n = push(new Intent().putExtra("MESSAGE", "Trip cancelled"));
        assertEquals("Trip cancelled", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
    }

    private static Notification push(Intent message) {
        Robolectric.buildService(NotificationService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric gives each test a fresh application, so index 0 is the notification this
        // start posted.
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
