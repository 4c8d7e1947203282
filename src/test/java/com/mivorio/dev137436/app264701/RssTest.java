/*
 * Each test starts a fresh local HttpServer that serves the feed, a 404 and a plain HTML page, and
 * registers RssProvider so that channels and items can be queried. Feed replies go through
 * feedRequests and gate. The counter shows how many fetches happened, and the latch can hold a
 * reply so the spinner can be seen. TestRss points the list at any served URL, and fetch() runs
 * RssService synchronously for channel-level checks.
 */
package com.mivorio.dev137436.app264701;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The RSS list (Rss83038), RssService and the item pager, against a feed served from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * Three items. The first has an escaped HTML description, content:encoded, an enclosure and a
     * thumbnail; the second has only a link and a description; the third has no link.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\""
            + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Test Feed</title>"
            + "<item><title>One</title><link>http://127.0.0.1/1</link>"
            + "<description>&lt;p&gt;First &amp;amp; best&lt;/p&gt;</description>"
            + "<content:encoded><![CDATA[<p>Full one</p>]]></content:encoded>"
            + "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
            + "<media:thumbnail url=\"http://127.0.0.1/1.jpg\"/></item>"
            + "<item><title>Two</title><link>http://127.0.0.1/2</link><description>Second</description>"
            + "<pubDate>Sun, 31 Dec 2023 10:00:00 +0000</pubDate></item>"
            + "<item><title>Three</title><description>Third</description>"
            + "<pubDate>Sat, 30 Dec 2023 10:00:00 +0000</pubDate></item></channel></rss>";

    /** The list screen with its feed URL pointed at the test's server. */
    public static class TestRss extends Rss83038 {
        /**
         * Static because Robolectric builds the activity itself; openList sets it before each
         * build.
         */
        static String url;

        @Override
        protected String getFeedUrl() {
            return url;
        }
    }

    private HttpServer server;
    private String base;
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * A count of 0 lets every feed reply go out at once. A test installs a latch of 1 to hold
     * replies and counts it down to release them; the field is volatile because the server thread
     * reads it.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            feedRequests.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and then replies anyway.
                Thread.currentThread().interrupt();
            }
            reply(exchange, 200, FEED);
        });
        server.createContext("/missing", exchange -> reply(exchange, 404, "not found"));
        server.createContext("/page.html", exchange -> reply(exchange, 200, "<html><body><p>Hi<br></body></html>"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registers the provider under DataContract.AUTHORITY, so both the app and this test's
        // resolver reach it.
        Robolectric.setupContentProvider(RssProvider.class, DataContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        AppHost.install();
    }

    @After
    public void tearDown() {
        // Releases any handler still held on the gate before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body)
            throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Inserts a channel whose title and link are the URL. It then calls onHandleIntent directly on
     * the test thread, so the fetch has finished by the time this returns.
     */
    private long fetch(String url) {
        ContentValues channel = new ContentValues();
        channel.put("title", url);
        channel.put("link", url);
        long channelId = ContentUris.parseId(resolver.insert(DataContract.ChannelsContract.CONTENT_URI, channel));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssService.class)
                .putExtra("URL", url).putExtra("CHANNEL_ID", channelId).putExtra("MEDIA_SUPPORT", true);
        // The service is created first so that onHandleIntent runs on an initialised service.
        Robolectric.buildService(RssService.class, intent).create().get().onHandleIntent(intent);
        return channelId;
    }

    private Cursor items(long channelId) {
        return resolver.query(DataContract.ItemsContract.CONTENT_URI, null, "channel_id = ?",
                new String[]{Long.toString(channelId)}, null);
    }

    private int count(long channelId) {
        Cursor cursor = items(channelId);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Throws if nothing has been broadcast yet.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private ActivityController<TestRss> openList(String url) {
        TestRss.url = url;
        ActivityController<TestRss> controller = Robolectric.buildActivity(TestRss.class).setup();
        AppHost.pump(50);
        return controller;
    }

    private static RecyclerView.ViewHolder row(TestRss list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Measured exactly at 480 by 1600 and laid out, so that the three rows have view holders
        // to return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listShowsItemsOpensSharesAndRefreshesByTheFiveMinuteRule() {
        ActivityController<TestRss> controller = openList(base + "/feed.xml");
        TestRss list = controller.get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        AppHost.waitFor(() -> recycler.getAdapter().getItemCount() == 3);

        View first = row(list, 0).itemView;
        assertEquals("One", ((TextView) first.findViewById(R.id.rss_item_title)).getText().toString());
        // The description is HTML escaped inside XML; after unescaping and tag removal it reads
        // "First & best".
        assertEquals("First & best", ((TextView) first.findViewById(R.id.rss_item_summary)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.rss_item_date)).getText().toString().isEmpty());

        row(list, 1).itemView.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detail.getComponent().getClassName());
        // POSITION carries the adapter position of the tapped row.
        assertEquals(1, detail.getIntExtra("POSITION", -1));

        first.findViewById(R.id.rss_item_share).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text begins with the item's link, wrapped in a chooser intent.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://127.0.0.1/1"));

        // Within five minutes of the last load, resuming does not fetch again.
        controller.pause().resume();
        AppHost.pump(200);
        // One request so far: the first load; the quick pause and resume did not fetch.
        assertEquals(1, feedRequests.get());

        // Refresh forces a fetch; the spinner runs until the feed is processed.
        gate = new CountDownLatch(1);
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        list.onOptionsItemSelected(refresh);
        AppHost.waitFor(() -> refresh.getActionView() != null);
        gate.countDown();
        AppHost.waitFor(() -> refresh.getActionView() == null);
        // Refresh ignores the five-minute rule and makes the second request.
        assertEquals(2, feedRequests.get());

        // Six minutes after the last update, resuming fetches again.
        AppHost.pump(100);
        // Every item, the one without a link too, is updated in place.
        assertEquals(3, recycler.getAdapter().getItemCount());
        // Back-dates last_update by six minutes on every channel (no selection), then resumes so
        // the list must fetch a third time.
        ContentValues old = new ContentValues();
        old.put("last_update", DateUtils.formatTimestamp(new Date(System.currentTimeMillis() - 6 * 60000)));
        resolver.update(DataContract.ChannelsContract.CONTENT_URI, old, null, null);
        controller.pause().resume();
        AppHost.waitFor(() -> feedRequests.get() == 3);
    }

    @Test
    public void pagerShowsPagesAndSharesTitleAndLink() {
        TestRss list = openList(base + "/feed.xml").get();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        AppHost.waitFor(() -> recycler.getAdapter().getItemCount() == 3);
        row(list, 1).itemView.performClick();
        RSSClassicContentActivity pages = (RSSClassicContentActivity) AppHost.follow(list).get();
        AppHost.waitFor(() -> pages.pagerAdapter.getCount() == 3);

        assertEquals(1, pages.viewPager.getCurrentItem());
        View page = ((RSSContentFragment) pages.pagerAdapter.instantiateItem(pages.viewPager, 1)).getView();
        assertEquals("Two", ((TextView) page.findViewById(R.id.rss_content_title)).getText().toString());
        assertFalse(((TextView) page.findViewById(R.id.rss_content_date)).getText().toString().isEmpty());
        // Without content:encoded the description is shown.
        assertEquals("Second", shadowOf((android.webkit.WebView) page.findViewById(R.id.rss_content_web))
                .getLastLoadDataWithBaseURL().data);

        pages.viewPager.setCurrentItem(0, false);
        AppHost.pump(50);
        android.view.Menu menu = ((Toolbar) pages.findViewById(R.id.toolbar)).getMenu();
        // Items open as details (not in the in-app browser), so the menu has no refresh.
        assertNull(menu.findItem(R.id.refresh));
        pages.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent send = shadowOf(pages).getNextStartedActivity();
        assertEquals("One: http://127.0.0.1/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachListRefreshesItsOwnFeed() {
        ActivityController<TestRss> first = openList(base + "/feed.xml");
        TestRss list = first.get();
        AppHost.waitFor(() -> ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount() == 3);
        first.pause();
        openList(base + "/missing");
        // TestRss.url now points to /missing, yet the refresh from the first list must make a
        // second request to /feed.xml.
        first.resume();

        list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        AppHost.waitFor(() -> feedRequests.get() == 2);
    }

    @Test
    public void pagesOfAnEmptyChannelBuildTheirMenuAndGoUpWithoutAnUpIntent() {
        // The 404 leaves a channel with no items, so the pager opens on an empty cursor.
        long channelId = fetch(base + "/missing");
        ActivityController<RSSClassicContentActivity> controller = Robolectric.buildActivity(RSSClassicContentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RSSClassicContentActivity.class)
                        .putExtra("CHANNELID", channelId)).setup();
        AppHost.waitFor(() -> controller.get().pagerAdapter.getCursor() != null);
        // Recreating rebuilds the options menu against the already loaded empty cursor.
        controller.recreate();
        AppHost.pump(100);
        RSSClassicContentActivity pages = controller.get();
        assertNull(((Toolbar) pages.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));

        // Home must finish the activity and start nothing else.
        pages.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(pages.isFinishing());
        assertNull(shadowOf(pages).getNextStartedActivity());
    }

    @Test
    public void pageWebViewTellsItsNestedParentWhatAMoveScrolled() {
        int[] consumed = new int[1];
        // Accepts every nested scroll and records only the vertical amount the child reports as
        // consumed.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                consumed[0] = dyConsumed;
            }
        };
        ExtendedWebView web = new ExtendedWebView(RuntimeEnvironment.getApplication());
        parent.addView(web);
        // With the view already scrolled to 100, an upward drag has room to scroll.
        web.scrollTo(0, 100);
        // A press at y=300 followed by a move to y=280 is a 20 px upward drag, so 20 must be
        // reported as consumed.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 280, 0));
        assertEquals(20, consumed[0]);
    }

    @Test
    public void failingFeedsEndProcessedWithNoItems() {
        TestRss list = openList(base + "/missing").get();
        // The end of the fetch stamps the channel's last_update.
        AppHost.waitFor(() -> {
            // Channel id 1 is the row the opened list is expected to have created in the fresh
            // provider.
            Cursor channel = resolver.query(ContentUris.withAppendedId(DataContract.ChannelsContract.CONTENT_URI, 1),
                    null, null, null, null);
            channel.moveToFirst();
            String lastUpdate = channel.getString(channel.getColumnIndexOrThrow("last_update"));
            channel.close();
            return !lastUpdate.isEmpty();
        });
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(0, count(1));

        // An HTML page that answers 200 also ends with the FEED_PROCESSED broadcast and adds no
        // items.
        long channelId = fetch(base + "/page.html");
        assertEquals("com.mivorio.dev137436.app264701.intent.action.FEED_PROCESSED", lastBroadcast().getAction());
        assertEquals(0, count(channelId));
    }
}
