/*
 * Wraps a listener in a map snapshot callback that encodes each snapshot as PNG and passes the
 * bytes on.
 */
package com.vallelia.cabhiredriver.tasks;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

import java.io.ByteArrayOutputStream;

/**
 * Turns the map's snapshot into PNG bytes for a ScreenCaptureListener.
 */
public class ScreenCapture {

    public GoogleMap.SnapshotReadyCallback createSnapshotCallback(final ScreenCaptureListener listener) {
        return new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the encoder ignores the quality of 100; the whole image is
                // held in memory as bytes.
                snapshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
                listener.onSnapshotReady(stream.toByteArray());
            }
        };
    }

    public interface ScreenCaptureListener {
        void onSnapshotReady(byte[] bytes);
    }
}
