package de.syvorix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import de.syvorix.radio.api.model.Station;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private final SyvorixApplication app = (SyvorixApplication) RuntimeEnvironment.getApplication();
    private final File cache = new File(app.getFilesDir(), "station_config.json");

    @Test
    public void fetchDownloadsServedListCachesItAndWaitsADay() throws Exception {
        AppHost.startBackend();
        AppConfig config = app.getConfig();
        long before = System.currentTimeMillis();
        config.fetchStationConfig(app);
        AppHost.await("the served list in the cache", () -> read(cache).endsWith("]"));

        assertEquals("[oberhausen, oberhausen-hits, oberhausen-80er, oberhausen-lounge]", ids(config.getStations()));
        assertEquals(3, config.getStations().get(3).getIndex());
        long stamp = new AppConfig(app).getLastStationConfigUpdateTimestamp();
        assertTrue(stamp >= before);
        AppConfig fromCache = new AppConfig(app);
        fromCache.loadStationConfig(app);
        assertEquals(ids(config.getStations()), ids(fromCache.getStations()));

        // Within the day the cached file is read at once and nothing is downloaded.
        Files.write(cache.toPath(), new Gson().toJson(config.getStations().subList(2, 4)).getBytes(StandardCharsets.UTF_8));
        AppConfig later = new AppConfig(app);
        later.fetchStationConfig(app);
        assertEquals("[oberhausen-80er, oberhausen-lounge]", ids(later.getStations()));
        assertEquals(stamp, new AppConfig(app).getLastStationConfigUpdateTimestamp());
    }

    @Test
    public void withoutCacheBundledListIsUsedAndLastStationAndFavouritesAreKept() throws Exception {
        AppConfig config = app.getConfig();
        config.loadStationConfig(app);
        assertEquals("[oberhausen, oberhausen-hits, oberhausen-80er]", ids(config.getStations()));
        assertEquals("oberhausen", config.getLastStation(app));

        config.setLastStation("oberhausen-80er");
        config.addFavorite("oberhausen-hits");
        config.save(app);
        AppConfig again = new AppConfig(app);
        again.loadStationConfig(app);
        assertEquals("oberhausen-80er", again.getLastStation(app));
        assertTrue(again.containsInFavorites("oberhausen-hits"));
        assertEquals(1, again.getFavorites().size());

        // A favourite added to the favourites loaded from the preferences is written to the file.
        File prefs = new File(app.getDataDir(), "shared_prefs/syvorix_config.xml");
        AppHost.await("the first favourite on disk", () -> read(prefs).contains("oberhausen-hits"));
        again.addFavorite("oberhausen-lounge");
        again.save(app);
        AppHost.await("the second favourite on disk", () -> read(prefs).contains("oberhausen-lounge"));
    }

    private static String ids(List<Station> stations) {
        List<String> ids = new ArrayList<>();
        for (Station station : stations) {
            ids.add(station.getId());
        }
        return ids.toString();
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
