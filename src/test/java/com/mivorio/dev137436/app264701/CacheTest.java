/*
 * Exercises AudioCacheService against a local HTTP server: saving and reloading the cache map,
 * downloads with progress, cancel, server and network failures, deleting copies, and the labels
 * that list rows show. setUp starts a server whose paths answer with audio, slow audio, a page or
 * a 404. It then installs the app and registers one receiver that records every cache, saver and
 * downloader broadcast in heard. Tests call the service and then wait through AppHost.waitFor on
 * conditions read from heard or from the service. Because every broadcast is recorded, one sent
 * before a wait begins is still seen; last and count look back through that record. tearDown stops
 * the server.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The audio cache map, downloads, cancel and errors, delete offline, and the rows' labels. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String FILE = "Podcast5269_cache.dat";
    /**
     * 40000 zero bytes, written in five pieces of at most 8192 bytes: four full pieces and a last
     * one of 7232.
     */
    private static final byte[] AUDIO = new byte[40000];
    private static final String A = "com.mivorio.dev137436.app264701.";

    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService cache;
    /**
     * Filled by the receiver that setUp registers, in the order the broadcasts arrive.
     */
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ep.mp3", ex -> send(ex, 200, "audio/mpeg", AUDIO, 0));
        // The same body with a 300 ms pause after each of its five writes, about 1.5 s in all,
        // long enough to cancel partway through.
        server.createContext("/slow.mp3", ex -> send(ex, 200, "audio/mpeg", AUDIO, 300));
        server.createContext("/page", ex -> send(ex, 200, "text/html", "<html></html>".getBytes(), 0));
        server.createContext("/missing", ex -> send(ex, 404, "text/plain", "gone".getBytes(), 0));

        // A pool of threads lets a slow response and later requests be served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        AppHost.install();
        app = RuntimeEnvironment.getApplication();
        cache = AppHost.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.LOADED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCacheSaver.broadcast.SAVED",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"})
        {
            filter.addAction(A + action);
        }
        // A filter with a category still matches broadcasts that carry none; adding the default
        // category also admits the ones that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, long pauseMs) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is declared before the body, so the client can tell a complete body from one
        // that stops short.
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            for (int i = 0; i < body.length; i += 8192)
            {
                out.write(body, i, Math.min(8192, body.length - i));
                out.flush();
                // The pause follows every write, the last included, so a slow response closes
                // about pauseMs after its final bytes.
                Thread.sleep(pauseMs);
            }
        } catch (IOException | InterruptedException e)
        {
            // the client went away (a cancelled download)
        }
    }

    /** Serves one response that announces three times the body it sends, then closes: its url. */
    private static String cutShort() throws IOException
    {
        // A backlog of 1 on the loopback address is enough for the single connection the test
        // makes.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept(); OutputStream out = client.getOutputStream())
            {
                // One read takes in the request, so the reply goes out only after the client has
                // asked; the request's contents are ignored.
                client.getInputStream().read(new byte[8192]);
                // Announces 120000 bytes while only 40000 follow; the socket closes at the end of
                // the try block, leaving the client 80000 bytes short.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + AUDIO.length * 3 + "\r\n\r\n").getBytes());
                out.write(AUDIO);
            } catch (IOException e)
            {
                // the download fails the test on its own
            }
        }).start();
        // Any request gets the same reply, so the path matters only to the app that downloads it.
        return "http://127.0.0.1:" + server.getLocalPort() + "/cut.mp3";
    }

    private Intent last(String action)
    {
        // Walks backwards so the newest matching broadcast is found first; null when there is
        // none.
        for (int i = heard.size() - 1; i >= 0; i--)
        {
            if ((A + action).equals(heard.get(i).getAction()))
            {
                return heard.get(i);
            }
        }
        return null;
    }

    private int count(String action)
    {
        int n = 0;
        for (Intent intent : heard)
        {
            n += (A + action).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private void loadAndWait(AudioCacheService service, String file)
    {
        // The count is taken before loading, so a LOADED heard earlier cannot end this wait.
        int loaded = count("AudioCache.broadcast.LOADED");
        service.loadCache(file);
        AppHost.waitFor(() -> count("AudioCache.broadcast.LOADED") > loaded);
    }

    private void setNetwork(NetworkInfo network)
    {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void statusesPositionsAndFlagsSurviveAStopAndStart()
    {
        String uri = base + "/ep.mp3";
        cache.requestFile(FILE);
        AppHost.waitFor(() -> last("AudioCache.broadcast.LOADED") != null);
        assertEquals(FILE, last("AudioCache.broadcast.LOADED").getStringExtra(A + "extra.FILENAME"));
        // The position 90000 and the status PAUSED are what the second service must give back.
        cache.putIntWithType(uri, 90000, CacheItem.CacheStatus.PAUSED);
        cache.putBoolean(uri, true);

        cache.onDestroy(); // the service going away saves the file it loaded
        AppHost.waitFor(() -> last("AudioCacheSaver.broadcast.SAVED") != null);
        // A second, separate service instance that only has the saved file to read from.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        loadAndWait(restarted, FILE);

        assertEquals(90000, restarted.getInt(uri));
        assertEquals(CacheItem.CacheStatus.PAUSED, restarted.getType(uri));
        assertTrue(restarted.isCached(uri));
    }

    @Test
    public void anUnreadableCacheFileEndsInError() throws IOException
    {
        // Two bytes that cannot be read as a cache file: loading must end in ERROR and never
        // report LOADED.
        try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE))
        {
            out.write(new byte[] {1, 2});
        }
        cache.loadCache("bad.dat");
        AppHost.waitFor(() -> last("AudioCache.broadcast.ERROR") != null);
        assertEquals(0, count("AudioCache.broadcast.LOADED"));
    }

    @Test
    public void downloadLandsInTheCacheFolderWithProgress()
    {
        String uri = base + "/ep.mp3";
        // true means the download was accepted and carries on in the background; its end shows
        // only through DOWNLOADED.
        assertTrue(cache.download(uri, false, false));
        AppHost.waitFor(() -> last("AudioCache.broadcast.DOWNLOADED") != null);

        // The last progress report covers the whole body: 40000 bytes of a total of 40000.
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(AUDIO.length, progress.getLongExtra(A + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(A + "extra.TOTAL_BYTES", 0));
        File copy = new File(last("AudioCache.broadcast.DOWNLOADED").getStringExtra(A + "extra.TO_PATH"));
        // TO_PATH names the copy, which must sit directly in the cache folder.
        assertEquals(new File(cache.getCacheFolder()), copy.getParentFile());

        // A second Download and play finds the copy and passes AUTOPLAY on.
        assertTrue(cache.download(uri, false, true));
        // No new download is waited for; the existing copy is answered with ALREADY_IN_CACHE
        // instead.
        AppHost.waitFor(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertTrue(last("AudioCache.broadcast.ALREADY_IN_CACHE").getBooleanExtra(A + "extra.AUTOPLAY", false));
    }

    @Test
    public void cancelEndsCancelledAndServerFailuresEndInErrorWithTheirMessage() throws IOException
    {
        String slow = base + "/slow.mp3";
        cache.download(slow, false, false);
        // Cancelling only once the status is DOWNLOADING makes sure a running transfer is what
        // gets stopped.
        AppHost.waitFor(() -> cache.getType(slow) == CacheItem.CacheStatus.DOWNLOADING);
        cache.cancelDownload(slow);
        AppHost.waitFor(() -> count("FileDownloader.broadcast.CANCELLED") == 2); // at once, then when the download stops
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getType(slow));
        // getValue still gives the path the copy would have had, and no file is left there.
        assertFalse(new File(cache.getValue(slow)).exists());

        cache.download(base + "/page", false, false);
        AppHost.waitFor(() -> last("AudioCache.broadcast.ERROR") != null);
        // A 200 reply of type text/html is refused on its type alone, with exactly this message.
        assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(A + "extra.ERROR_MESSAGE"));
        cache.download(base + "/missing", false, false);
        // Waits for a second ERROR, since the first one is still in heard.
        AppHost.waitFor(() -> count("AudioCache.broadcast.ERROR") == 2);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getType(base + "/missing"));
        assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(A + "extra.ERROR_MESSAGE").contains("404"));
        // A body cut short of its announced length is no copy.
        String cut = cutShort();
        cache.download(cut, false, false);
        // The third ERROR: a short body counts as a failure, with status ERROR and no file kept.
        AppHost.waitFor(() -> count("AudioCache.broadcast.ERROR") == 3);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getType(cut));
        assertFalse(new File(cache.getValue(cut)).exists());
        assertFalse(last("AudioCache.broadcast.ERROR").getStringExtra(A + "extra.ERROR_MESSAGE").isEmpty());

        // With no active network, download refuses at once, returns false and adds no entry for
        // the uri.
        setNetwork(null);
        assertFalse(cache.download(base + "/ep.mp3", false, false));
        assertFalse(cache.contains(base + "/ep.mp3"));
    }

    @Test
    public void deleteNeedsTheNetworkAndEndsAfterTheServiceHasGone()
    {
        String uri = base + "/ep.mp3";
        cache.download(uri, false, false);
        AppHost.waitFor(() -> cache.isCached(uri));
        File copy = new File(cache.getValue(uri));

        // The current network is kept so it can be restored after the offline part.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        // Offline, the delete is refused: it returns false, the file stays and the item is still
        // cached.
        assertFalse(cache.deleteCachedFile(uri));
        assertTrue(copy.exists());
        assertTrue(cache.isCached(uri));

        // The service may be destroyed before the file is gone.
        setNetwork(online);
        assertTrue(cache.deleteCachedFile(uri));
        // The service is destroyed right after accepting the delete; the DELETED broadcast and the
        // file's removal must still follow.
        cache.onDestroy();
        AppHost.waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(copy.exists());
    }

    @Test
    public void listRowsShowLabelsAndTheSyncClearsAMissingCopy()
    {
        // The podcast's track list; entries 0 to 2 are the uris the launched list shows as rows 0
        // to 2.
        String[] tracks = app.getResources().getStringArray(R.array.Podcast5269_track_files);
        cache.requestFile(FILE);
        AppHost.waitFor(() -> last("AudioCache.broadcast.LOADED") != null);
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, which row 0 must show as "Paused at
        // 1:02:05".
        cache.putIntWithType(tracks[0], 3725000, CacheItem.CacheStatus.PAUSED);
        cache.putItem(tracks[1], CacheItem.CacheStatus.DOWNLOADING);
        // A path in the cache folder where no file was ever written, then marked cached and
        // DOWNLOADED.
        cache.putString(tracks[2], new File(cache.getCacheFolder(), "gone.mp3").getPath());
        cache.putBoolean(tracks[2], true);
        cache.putItem(tracks[2], CacheItem.CacheStatus.DOWNLOADED);
        // Saved and awaited before the app is launched.
        cache.saveCache(FILE);
        AppHost.waitFor(() -> last("AudioCacheSaver.broadcast.SAVED") != null);

        ActivityController<? extends Activity> controller = AppHost.launch();
        RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // The start-up sync runs once the playlist and the cache are both there.
        AppHost.waitFor(() -> !cache.isCached(tracks[2]));
        // Gives the list time to bind its rows after the sync, before they are read.
        AppHost.pump(100);
        // A copy that is gone can be downloaded again.
        assertEquals(CacheItem.CacheStatus.READY, cache.getType(tracks[2]));

        assertEquals("Paused at 1:02:05", status(rows, 0));
        assertEquals(app.getString(R.string.cache_status_downloading), status(rows, 1));
    }

    private static String status(RecyclerView rows, int position)
    {
        // null when the row has not been laid out; assertNotNull turns that into a plain failure.
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return ((TextView) holder.itemView.findViewById(R.id.status)).getText().toString();
    }
}
