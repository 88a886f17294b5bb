/*
 * Checks the news feed. Before each test a local JDK HttpServer starts on a free port, and
 * news.url is pointed at its news.xml. The server answers any path with the XML last set by serve,
 * except paths ending in .png, which get a generated 8 by 8 PNG. Screens load the feed in the
 * background, so tests wait with waitFor, which polls while draining the main looper. The last two
 * tests call NewsParser directly on in-memory XML.
 */
package com.garlerix.tattoocamNews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile.
     */
    private volatile byte[] feed;

    @Before
    public void startFeedServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Read once per request, so a serve call during a response does not mix two bodies.
            byte[] body = feed;
            if (exchange.getRequestURI().getPath().endsWith(".png")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                body = png.toByteArray();
            }
            // The exact length is sent, so the client reads exactly the body and then sees the
            // end.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Set before any activity is built, so every screen in the test reads the local server.
        System.setProperty("news.url", base + "news.xml");
    }

    @After
    public void stopFeedServer() {
        server.stop(0);
    }

    private void serve(String inside) {
        // Wraps the given tags in a news root with an XML declaration; the whole root parses as
        // one item.
        feed = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><news>" + inside + "</news>").getBytes();
    }

    /**
     * Up to 1000 polls of 10 ms, about ten seconds. Each poll drains the main looper so results
     * posted from background threads are delivered. The final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The start screen of the suit app shows a NewsDialog once the feed has loaded.
     */
    private NewsDialog startScreenNews() throws Exception {
        ShadowDialog.reset();
        Robolectric.buildActivity(com.garlerix.WW2soldiersuit.MainActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NewsDialog);
        return (NewsDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newsScreenToastsTheFirstItemAndHasItsMenu() throws Exception {
        serve("<body>Hello troops</body><version>7</version>");
        // This MainActivity is the one in this package, the news screen. It toasts the first item
        // instead of showing a dialog.
        Activity news = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("NEWS: Hello troops VER:7", ShadowToast.getTextOfLatestToast());
        // The PopupMenu only supplies an empty Menu for the activity to fill.
        Menu menu = new PopupMenu(news, null).getMenu();
        assertTrue(news.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(AppResources.IdResources.menu_settings));
    }

    @Test
    public void offlineShowsTheDownloadError() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Checked right after setup, with no waitFor, so the error toast is shown during setup
        // itself.
        assertEquals("Download XML failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startScreenDialogShowsTheItemAndItsLinkOpens() throws Exception {
        serve("<link>https://example.org/news</link><topicimg>" + base + "logo.png</topicimg>"
                + "<viewlink>" + base + "page.html</viewlink><body>Big news</body>");
        NewsDialog dialog = startScreenNews();
        assertEquals("Big news", dialog.bodyText.getText().toString());
        assertEquals(View.VISIBLE, dialog.webView.getVisibility());
        // A viewlink makes the web view visible and loaded with that URL.
        assertEquals(base + "page.html", shadowOf(dialog.webView).getLastLoadedUrl());
        // The topicimg PNG is fetched from the local server in the background.
        waitFor(() -> dialog.logoView.getVisibility() == View.VISIBLE && dialog.image != null);

        // The action button opens the link and closes the dialog.
        dialog.takeActionButton.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void actionButtonFallsBackToTheClickActionOrHides() throws Exception {
        // Without a link the button falls back to viewclickaction; without a viewlink the web view
        // is hidden.
        serve("<body>Only an action</body><viewclickaction>market://details?id=x</viewclickaction>");
        NewsDialog dialog = startScreenNews();
        assertEquals(View.GONE, dialog.webView.getVisibility());
        dialog.takeActionButton.performClick();
        assertEquals("market://details?id=x", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // With neither link nor click action the button is hidden, and only dismiss is left.
        serve("<body>Nothing to open</body>");
        dialog = startScreenNews();
        assertEquals(View.GONE, dialog.takeActionButton.getVisibility());
        dialog.dismissButton.performClick();
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void parserReadsAnyOrderSkipsUnknownTagsAndFillsTheSuggestLists() throws Exception {
        // Numbered and plain suggest tags feed the same list in document order, so suggestapp2
        // then suggestapps give ["b","a"]. The unknown nested block is skipped whole. An empty
        // link gives "", while an absent viewlink stays null.
        String xml = "<news><suggestapp2>b</suggestapp2><unknown><deep>x</deep></unknown><body>B</body>"
                + "<suggestappicon1>i1</suggestappicon1><suggestapps>a</suggestapps><version>2</version>"
                + "<suggestappsname>n</suggestappsname><suggestappicons>i</suggestappicons><link></link></news>";
        List<NewsParser.NewsItem> items = new NewsParser().parse(new ByteArrayInputStream(xml.getBytes()));
        assertEquals(1, items.size());
        NewsParser.NewsItem item = items.get(0);
        assertEquals("B", item.body);
        assertEquals("2", item.version);
        assertEquals("", item.link);
        assertNull(item.viewLink);
        assertEquals(Arrays.asList("b", "a"), item.suggestApps);
        assertEquals(Arrays.asList("i1", "i"), item.suggestAppIcons);
        assertEquals(Arrays.asList("n"), item.suggestAppNames);
    }

    @Test(expected = XmlPullParserException.class)
    public void parserRefusesAnotherRoot() throws Exception {
        // Any root other than news is rejected.
        new NewsParser().parse(new ByteArrayInputStream("<feed><body>B</body></feed>".getBytes()));
    }
}
