/*
 * Lazily builds one Retrofit instance for the backend base URL with a Gson converter and caches it
 * in a static field, so later calls return the same object.
 */
package de.syvorix.radio.api;

import android.os.Build;

import de.syvorix.radio.utils.tls.OkHttpTls12Connector;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitInstance {
	private static Retrofit retrofit;
	private static final String BASE_URL = "https://api.stream-backend.example";

	public static Retrofit getRetrofitInstance() {
		if (retrofit == null) {
			final Retrofit.Builder builder = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create());

			// Below API 21 a custom OkHttpClient is passed through enableTls12OnPreLollipop; on
			// newer devices Retrofit keeps its default client.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
						.followRedirects(true)
						.followSslRedirects(true)
						.retryOnConnectionFailure(true);
				OkHttpClient client = OkHttpTls12Connector.enableTls12OnPreLollipop(
						okHttpClientBuilder).build();
				builder.client(client);
			}

			retrofit = builder.build();

		}

		return retrofit;
	}


}
