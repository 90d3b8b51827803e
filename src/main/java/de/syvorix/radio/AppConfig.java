/*
 * Keeps the radio app's user settings and its station list. load and save copy the settings fields
 * to and from one SharedPreferences file, and the setters only change memory until save runs. The
 * station list comes from three sources: a download at most once per 24 hours, a cached copy in
 * the app's files directory, and a bundled asset. loadStationConfig tries the cache first and then
 * the asset, and a finished download is written to the cache before it replaces stations.
 */
package de.syvorix.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.syvorix.R;
import de.syvorix.radio.api.SyvorixTypeAdapterFactory;
import de.syvorix.radio.api.model.Station;
import de.syvorix.radio.utils.tls.TlsHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

public class AppConfig {
  public static final int STREAM_QUALITY_HIGH = 1;
  public static final int STREAM_QUALITY_LOW = 0;

  public static final int TIMER_VALUE_OFF = 0;

  /**
   * An anonymous ArrayList subclass filled by an instance initializer: seven entries in this
   * order, in one static list that can be changed.
   */
  public static List<String> timerValue = new ArrayList<String>() {
    {
      add("Aus");
      add("In 5 Minuten");
      add("In 10 Minuten");
      add("In 15 Minuten");
      add("In 30 Minuten");
      add("In 45 Minuten");
      add("In 60 Minuten");
    }
  };

  private static final String PREF_NAME = "syvorix_config";
  private static final String KEY_STREAM_QUALITY = "stream_quality";
  private static final String KEY_LAST_STATION_CONFIG_UPDATE = "station_config_update_timestamp";
  private static final String KEY_OFF_TIMER = "timer";
  private static final String KEY_AUTOPLAY = "autoplay";
  private static final String KEY_FAVORITES = "favorites";
  private static final String KEY_LAST_STATION = "last_station";
  /**
   * Each of these fields mirrors one preference key above.
   */
  private int streamQuality;
  private long lastStationConfigUpdateTimestamp;
  private int offTimer;
  private boolean autoplay;
  private Set<String> favorites;
  private String lastStation;

  /**
   * Stays null until loadStationConfig runs or a download finishes; getLastStation uses that null
   * to decide whether to load the list.
   */
  private List<Station> stations;
  private Gson gson;

  public AppConfig(Context context) {
    // load reads only preferences and does not use gson, so gson can be built after it.
    load(context);

    gson = new GsonBuilder()
        .registerTypeAdapterFactory(new SyvorixTypeAdapterFactory())
        .create();
  }

  public void load(Context context) {
    if (context == null) {
      // With a null context every field keeps its Java default, so favorites and lastStation stay
      // null.
      return;
    }

    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);
    // Defaults when nothing is saved: high quality, timer off, autoplay off, empty last station
    // and timestamp 0, so the first fetchStationConfig downloads.
    streamQuality = pref.getInt(KEY_STREAM_QUALITY, STREAM_QUALITY_HIGH);
    offTimer = pref.getInt(KEY_OFF_TIMER, TIMER_VALUE_OFF);
    autoplay = pref.getBoolean(KEY_AUTOPLAY, false);
    // A copy: the set the preferences hold must not be changed, or save finds no change to write.
    Set<String> savedFavorites = pref.getStringSet(KEY_FAVORITES, null);
    favorites = savedFavorites == null ? null : new HashSet<>(savedFavorites);
    lastStation = pref.getString(KEY_LAST_STATION, "");
    lastStationConfigUpdateTimestamp = pref.getLong(KEY_LAST_STATION_CONFIG_UPDATE, 0);

    if (favorites == null) {
      this.favorites = new HashSet<>();
    }
  }

  public void save(Context context) {
    if (context == null) {
      return;
    }

    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_MULTI_PROCESS);

    // apply writes in the background and returns at once; the favorites set is passed as it is
    // held.
    pref.edit()
        .putInt(KEY_STREAM_QUALITY, streamQuality)
        .putInt(KEY_OFF_TIMER, offTimer)
        .putBoolean(KEY_AUTOPLAY, autoplay)
        .putStringSet(KEY_FAVORITES, favorites)
        .putString(KEY_LAST_STATION, lastStation)
        .putLong(KEY_LAST_STATION_CONFIG_UPDATE, lastStationConfigUpdateTimestamp)
        .apply();
  }

  public int getStreamQuality() {
    return streamQuality;
  }

  public void setStreamQuality(int streamQuality) {
    this.streamQuality = streamQuality;
  }

  public long getLastStationConfigUpdateTimestamp() {
    return lastStationConfigUpdateTimestamp;
  }

  public void setLastStationConfigUpdateTimestamp(long lastStationConfigUpdateTimestamp) {
    this.lastStationConfigUpdateTimestamp = lastStationConfigUpdateTimestamp;
  }

  public int getOffTimer() {
    return offTimer;
  }

  public void setOffTimer(int offTimer) {
    this.offTimer = offTimer;
  }

  public boolean getAutoplay() {
    return autoplay;
  }

  public void setAutoplay(boolean autoplay) {
    this.autoplay = autoplay;
  }

  public void addFavorite(String id) {
    // favorites must not be null here; after load with a context it is at least an empty set.
    favorites.add(id);
  }

  public void removeFavorite(String id) {
    favorites.remove(id);
  }

  public boolean containsInFavorites(String id) {
    return favorites.contains(id);
  }

  public Set<String> getFavorites() {
    return favorites;
  }

  public void setFavorites(Set<String> favorites) {
    this.favorites = favorites;
  }

  public String getLastStation(Context context) {
    // If no list is loaded, the list is loaded and the string resource station_id is returned in
    // place of the saved id.
    if (stations == null) {
      loadStationConfig(context);

      return context.getString(R.string.station_id);
    }

    // An empty saved id falls back to the first station, so the list must not be empty.
    return lastStation.isEmpty() ? stations.get(0).getId() : lastStation;
  }

  public void setLastStation(String lastStation) {
    this.lastStation = lastStation;
  }

  public void fetchStationConfig(final Context context) {

    long now = new Date().getTime();
    // 86,400,000 ms fits in an int. With a saved timestamp of 0, now is past it and a download
    // starts.
    long dayInMs = 1000 * 60 * 60 * 24;

    if (now >= getLastStationConfigUpdateTimestamp() + dayInMs) {

      // The timestamp is stored before the thread starts, so a failed download is not tried again
      // for another 24 hours.
      setLastStationConfigUpdateTimestamp(now);
      save(context);

      // stations is replaced from this background thread once it is parsed and saved.
      new Thread(() -> {
        try {
          String json = loadStationJSONFromUrl(context, "https://radio-config.example/stations/" + context.getString(R.string.station_name) + "/stations_config.json");

          // If the download failed, json is the cached or bundled JSON that loadStationJSONFromUrl
          // fell back to.
          List<Station> downloaded = gson.fromJson(json, new StationListType().getType());

          // Writes the file that readStationJSONFromFile reads, before the screens get the list
          // and sort it on the main thread.
          saveStationConfig(downloaded, context);
          stations = downloaded;

          // stations is set by now, so getLastStation takes the branch that reads the list; an
          // empty list makes get(0) throw, which the catch below prints.
          if (getLastStation(context).isEmpty()) {
            setLastStation(stations.get(0).getId());
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }).start();
    } else {
      Log.d("radio-debug", "fetchStationConfig: last update lower than 24h");

      loadStationConfig(context);
    }
  }

  private void saveStationConfig(List<Station> stations, Context context) {
    // The same file name that readStationJSONFromFile opens, so the next start reads this copy.
    String path = context.getFilesDir() + "/station_config.json";

    try {
      String content = gson.toJson(stations);

      FileWriter writer = new FileWriter(path);
      writer.write(content);
      writer.flush();
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the JSON that stations was finally parsed from; Gson gives null for an empty string,
   * so a missing or empty cache file leads to the asset.
   */
  public String loadStationConfig(Context context) {
    String json = readStationJSONFromFile(context);

    stations = gson.fromJson(json, new TypeToken<ArrayList<Station>>() {
    }.getType());

    if (stations == null || stations.isEmpty()) {
      json = loadStationJSONFromAsset(context);
      stations = gson.fromJson(json, new TypeToken<ArrayList<Station>>() {
      }.getType());
    }

    return json;
  }

  public List<Station> getStations() {
    return stations;
  }

  /**
   * Returns the response body with a newline after each line. On any caught failure it returns
   * loadStationConfig's JSON, which also sets stations.
   */
  private String loadStationJSONFromUrl(Context context, String urlString) {
    HttpsURLConnection urlConnection = null;
    BufferedReader reader = null;
    String stationJson = "";

    try {
      URL url = new URL(urlString);
      urlConnection = (HttpsURLConnection) url.openConnection();

      // Older devices need TLSv1.2 enabled explicitly
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        try {
          SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
          sslContext.init(null, null, new SecureRandom());
          urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
          e.printStackTrace();
        }
      }

      urlConnection.connect();

      InputStream inputStream = urlConnection.getInputStream();
      reader = new BufferedReader(new InputStreamReader(inputStream));

      StringBuffer buffer = new StringBuffer();
      String line = "";

      while ((line = reader.readLine()) != null) {
        buffer.append(line + "\n");
      }
      stationJson = buffer.toString();

      return stationJson;
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (SSLHandshakeException e) {
      // A failed handshake prints nothing and calls TlsHelper.installTls12, then falls through to
      // the local configuration.
      TlsHelper.installTls12(context);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Runs after the return above as well, once the body has been read into the buffer.
      if (urlConnection != null) {
        urlConnection.disconnect();
      }

      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Fall back to the locally stored or bundled configuration
    return loadStationConfig(context);
  }

  private String loadStationJSONFromAsset(Context context) {
    String json = null;
    try {
      InputStream is = context.getAssets().open("stations_config.json");
      // The number from available() is taken as the whole file length, and one read call fills the
      // buffer.
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      json = new String(buffer, "UTF-8");
    } catch (IOException ex) {
      ex.printStackTrace();
      // Gson returns null for a null string, so a failed asset read leaves stations null.
      return null;
    }
    return json;
  }

  private String readStationJSONFromFile(Context context) {
    // Stays empty when the file is missing or unreadable; both cases are logged, not thrown.
    String json = "";
    InputStream inputStream = null;
    try {
      inputStream = context.openFileInput("station_config.json");

      if (inputStream != null) {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String line = "";
        while ((line = reader.readLine()) != null) {
          // Lines are joined without separators, which leaves the JSON structure intact.
          stringBuilder.append(line);
        }
        json = stringBuilder.toString();
      }
    } catch (FileNotFoundException e) {
      Log.e("radio", "File not found: " + e.toString());
    } catch (IOException e) {
      Log.e("radio", "Can not read file: " + e.toString());
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return json;
  }
}
