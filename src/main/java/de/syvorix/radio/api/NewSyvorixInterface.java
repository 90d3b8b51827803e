/*
 * Retrofit service declaring the backend's news, traffic, dispatch and playlist endpoints. Each
 * method returns an unexecuted Call that the caller must execute or enqueue, and the body is
 * converted into the shown model types by whatever converter the Retrofit instance carries.
 * Because every path starts with a slash, it resolves against the host root of the base URL. The
 * API key travels as an x-api-key header on the news and traffic calls, while the two playlist
 * calls send only the station query.
 */
package de.syvorix.radio.api;

import de.syvorix.radio.api.model.NewsArticle;
import de.syvorix.radio.api.model.NewsDetail;
import de.syvorix.radio.api.model.PlaylistItem;
import de.syvorix.radio.api.model.TrafficItem;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface NewSyvorixInterface {

	@GET("/newsroom/category")
	Call<List<NewsArticle>> getNewsArticle(@Query("station") String station,
	                                       @Query("category_id") String category,
	                                       @Header ("x-api-key") String apiKey);

	@GET("/newsroom/news")
	Call<NewsDetail> getNewsDetails(@Query("station") String station,
	                                @Query("news_id") int news_id,
	                                @Header ("x-api-key") String apiKey);

	@GET("/traffic/local")
	Call<List<TrafficItem>> getLocal(@Header ("x-api-key") String key);

	@GET("/traffic/overregional")
	Call<List<TrafficItem>> getOverregional(@Header ("x-api-key") String key);

	@GET("/traffic/radar")
	Call<List<TrafficItem>> getBlitzer(@Header ("x-api-key") String key);

	/**
	 * Values marked encoded=true go into the query string as given, so the caller must
	 * percent-encode them first; type, coordX and coordY are encoded by Retrofit. Content-Type and
	 * the key are both set per call.
	 */
	@POST("/traffic/dispatch")
	Call<ResponseBody> getDispatch(@Query ("type") String type,
	                               @Query (value = "message", encoded = true) String message,
	                               @Query (value = "username", encoded = true) String name,
	                               @Query (value = "userphone", encoded = true) String phone,
	                               @Query (value = "usermail", encoded = true) String mail,
	                               @Query (value = "street", encoded = true) String street,
	                               @Query (value = "city", encoded = true) String city,
	                               @Query (value = "zipcode", encoded = true) String zip,
	                               @Query ("coordX") String coordX,
	                               @Query ("coordY") String coordY,
	                               @Header ("Content-Type") String header,
	                               @Header ("x-api-key") String key);

	@GET("/playlist/current")
	Call<PlaylistItem> getCurrentTrack(@Query ("station") String station);

	@GET("/playlist/latest")
	Call<List<PlaylistItem>> getLatestTracks(@Query ("station") String station);
	
}
