/*
 * Downloads an image from a URI string and decodes it into a Bitmap at its original size.
 */
package de.syvorix.radio.stream.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class BitmapHelper {
    public static Bitmap fetchAndRescaleBitmap(String uri) throws IOException {
        URL url = null;
        try {
            url = new URI(uri).toURL();
        } catch (URISyntaxException e) {
            // Wrapping the syntax error lets callers handle bad input and network failure as one
            // IOException.
            throw new IOException(e);
        }
        InputStream in = url.openConnection().getInputStream();
        Bitmap bmp = BitmapFactory.decodeStream(in);
        in.close();
        return bmp;
    }
}
