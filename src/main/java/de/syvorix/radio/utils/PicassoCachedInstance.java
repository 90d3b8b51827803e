/*
 * Builds a new Picasso instance on each call with an in-memory image cache of 4*1024*1024 =
 * 4194304 bytes.
 */
package de.syvorix.radio.utils;

import android.content.Context;
import android.os.Build;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import de.syvorix.radio.utils.tls.OkHttpTls12Connector;

import okhttp3.OkHttpClient;

public class PicassoCachedInstance {

    public static Picasso getCustomPicasso(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.memoryCache(new LruCache(4*1024*1024));
        // Below API 21, image downloads go through an OkHttp client passed through
        // OkHttpTls12Connector. Newer versions keep Picasso's default downloader.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            OkHttpClient okHttpClient = OkHttpTls12Connector.enableTls12OnPreLollipop(new OkHttpClient.Builder()
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)).build();
            builder.downloader(new OkHttp3Downloader(okHttpClient));
        }

        return builder.build();
    }
}
