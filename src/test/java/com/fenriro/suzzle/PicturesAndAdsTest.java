/*
 * Robolectric tests drive the app through its profile pictures on the friends list and the splash
 * and house banner it fetches from its ad host. adHost starts a local HttpServer and makes it the
 * HTTP proxy through system properties, and stopWeb undoes both after each test. holdSplash blocks
 * AsyncTask's serial executor so the splash stays up until the test opens the latch. picassoThread
 * reaches Picasso's dispatcher thread so a test can idle its looper by hand. events turns the
 * tracker's sent hits into "action/label" pairs that the assertions match.
 */
package com.fenriro.suzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenriro.suzzle.imageloader.FileSuDisco;
import com.fenriro.suzzle.imageloader.ScaricaImmaginiTask;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 15 (profile pictures) and 2 (ads and analytics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesAndAdsTest extends AppTest {

	/**
	 * Set only by adHost, so it is null in tests that never start a server, and stopWeb checks for
	 * that.
	 */
	private HttpServer web;

	@After
	public void stopWeb() {
		// Both proxy properties are cleared, so plain HTTP in a later test is not routed to a
		// server that is gone.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (web != null) {
			// A delay of 0 stops the server without waiting for open exchanges to finish.
			web.stop(0);
		}
	}

	/**
	 * Encodes a blank image of the given size as JPEG; the tests tell pictures apart only by size,
	 * e.g. jpeg(40, 30) shows as "40x30".
	 */
	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Gives "WxH" from the intrinsic size, or null when no drawable is set, so assertEquals can
	 * compare what a view shows.
	 */
	private static String size(Drawable drawable) {
		return drawable == null ? null : drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
	}

	/**
	 * Stands in for the app's ad host (the splashURL / bannerURL resources name http://games.example,
	 * which does not resolve here): plain HTTP to any host other than this machine goes through a
	 * local proxy that answers the given paths.
	 */
	private void adHost(Map<String, byte[]> files) throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the proxy port is set;
		// backlog 0 takes the default.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			// Only the path is matched, so the host named in the proxied URL makes no difference;
			// unknown paths get 404 with length -1, meaning no body.
			byte[] body = files.get(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			// Closing the exchange ends the response, so the client's read does not wait for more
			// bytes.
			ex.close();
		});
		web.start();
		// The proxy properties are set after start, so no request is routed here before the server
		// listens.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(web.getAddress().getPort()));
	}

	/** Keeps the splash up: the app's start task waits behind this one until the latch opens. */
	private static CountDownLatch holdSplash() {
		final CountDownLatch splashTime = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in order, so an AsyncTask the app runs serially
		// after this one waits until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				// The 15-second bound frees the executor even if a test never counts down; the
				// await result is ignored.
				splashTime.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
		});
		return splashTime;
	}

	/** The local splash: the app's name under its icon, no remote picture, no menu yet. */
	private static void assertLocalSplash(FirstActivity first) {
		assertNull(first.findViewById(R.id.splash_img));
		assertNull(first.findViewById(R.id.btnChildMode));
		// The window's texts must include the app name.
		assertTrue(texts(first.getWindow().getDecorView()).contains("Suzzle"));
	}

	private static List<Map<String, String>> hits(FirstActivity first) {
		// One map of hit parameters per hit, in the order the app tracker recorded them.
		return ((SuzzleApp) first.getApplication()).getTracker(SuzzleApp.TrackerName.APP_TRACKER).getSentHits();
	}

	private static String events(FirstActivity first) {
		StringBuilder out = new StringBuilder();
		for (Map<String, String> hit : hits(first)) {
			// "&ea" and "&el" are the event action and label parameters, so each hit reads like
			// "Show/Splash".
			out.append(hit.get("&ea")).append('/').append(hit.get("&el")).append(' ');
		}
		// trim drops the trailing space; with no hits the result is "", which the ad-less test
		// expects.
		return out.toString().trim();
	}

	/** The friend rows' picture views, laid out as on a screen. */
	private static ImageView rowIcon(PlayersActivity players) {
		ListView list = (ListView) players.findViewById(R.id.lv_players);
		// Measuring and laying the list out at 480x800 makes it create its rows, so child 0
		// exists.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		final ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.icon_player);
		// Polls until the row's drawable is no longer a BitmapDrawable, then gives queued work 100
		// ms before the test reads the icon.
		waitUntil(() -> !(icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
		settle(100);
		return icon;
	}

	private static PlayersActivity friends(FirstActivity first) {
		// Menu, Play online, then Suzzle opponents, following each started activity in turn.
		first.findViewById(R.id.btnPlayOnline).performClick();
		PlayOnlineActivity online = followStartedActivity(first, PlayOnlineActivity.class);
		online.findViewById(R.id.btnPlayOnlineSuzzleOpponents).performClick();
		PlayersActivity players = followStartedActivity(online, PlayersActivity.class);
		settle(300);
		return players;
	}

	@Test
	public void rowPictureIsDownloadedOnceThenServedFromMemoryAndDisk() throws Exception {
		// An empty memory cache makes the first load come from the server.
		ScaricaImmaginiTask.clearCache();
		registerUser("alice", "pw", "Alice");
		// Bob is registered directly with a 40x30 JPEG as base64 in "image", so his picture can be
		// told from the 60x50 one later.
		post("register", "login", "bob", "password", "pw", "nickname", "Bob", "image",
				Base64.getEncoder().encodeToString(jpeg(40, 30)), "online", "0", "facebook", "0");
		// Links alice to bob, which gives bob a row on alice's friends screen.
		post("friendstatus", "login", "alice", "loginamico", "bob", "status", "I");
		signInAs("alice", "pw", "Alice");
		FirstActivity first = launchMenu();
		ImageView icon = rowIcon(friends(first));
		// The profile picture URL is the pattern with its %1$s slot filled by the login plus
		// ".jpg", here "bob.jpg".
		String url = Utility.SUZZLE_PROFILE_IMAGE_URL.replace("%1$s", "bob.jpg");
		assertEquals(url, icon.getTag());
		assertEquals("40x30", size(icon.getDrawable()));
		// The disk cache maps the URL to the file the download was written to.
		File onDisk = FirstActivity.s_fileSuDisco.getFile(url);
		assertTrue(onDisk.exists());

		// the server's picture changes: the row keeps the one it has in memory, then on disk
		post("register", "login", "bob", "image", Base64.getEncoder().encodeToString(jpeg(60, 50)), "cpi", "1");
		// With the memory cache intact, the reopened screen keeps 40x30 although the server now
		// holds 60x50.
		assertEquals("40x30", size(rowIcon(friends(first)).getDrawable()));
		ScaricaImmaginiTask.clearCache();
		// With only memory cleared, the picture comes from the disk file, still 40x30.
		assertEquals("40x30", size(rowIcon(friends(first)).getDrawable()));
		// Reading the disk copy must leave no open handle on it.
		assertEquals(0, openFiles(onDisk));
		ScaricaImmaginiTask.clearCache();
		assertTrue(onDisk.delete());
		// Clearing memory and deleting the disk file forces a new download, which brings the 60x50
		// picture.
		assertEquals("60x50", size(rowIcon(friends(first)).getDrawable()));
	}

	@Test
	public void picturesOlderThanADayAreRemovedAtStart() throws Exception {
		// The cache folder is taken as the parent of any name's file.
		File folder = new FileSuDisco(RuntimeEnvironment.getApplication()).getFile("x").getParentFile();
		File old = new File(folder, "old");
		File recent = new File(folder, "recent");
		assertTrue(old.createNewFile() && recent.createNewFile());
		// 25 h is 90,000,000 ms back, past the one-day limit, so this file must go.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
		// 23 h is 82,800,000 ms back, within the day, so this file must stay.
		assertTrue(recent.setLastModified(System.currentTimeMillis() - 23L * 60 * 60 * 1000));
		// Launching the menu runs the start-up cleanup.
		launchMenu();
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void houseBannerAndRemoteSplashShowAndSendTheirEvents() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// Each line is "KIND|url"; only the ORIGINAL_SMALL picture is served, and big.jpg gets
		// 404.
		files.put("/suzzlegame/splash.txt", ("ORIGINAL_BIG|http://games.example/big.jpg\nORIGINAL_SMALL|http://games.example/suzzlegame/splash.jpg\n")
				.getBytes(StandardCharsets.UTF_8));
		files.put("/suzzlegame/splash.jpg", jpeg(320, 470));
		// Banner lines are "KIND|image#target"; the SMALL entry's target is what the click opens
		// at the end of this test.
		files.put("/suzzlegame/banner.txt", ("NORMAL|http://games.example/n.jpg#http://games.example/n\n"
				+ "SMALL|http://games.example/suzzlegame/house.jpg#http://games.example/promo\n")
				.getBytes(StandardCharsets.UTF_8));
		files.put("/suzzlegame/house.jpg", jpeg(300, 50));
		adHost(files);
		// The latch is taken before launch so the splash is still shown when the test checks it.
		CountDownLatch splashTime = holdSplash();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher intent starts FirstActivity as from the home screen.
		final FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		final ImageView splash = (ImageView) first.findViewById(R.id.splash_img);
		final HandlerThread picassoThread = picassoThread(first);
		// Each poll idles Picasso's looper, which delivers its batched result, then checks the
		// view.
		waitUntil(() -> {
			shadowOf(picassoThread.getLooper()).idle();
			return splash.getDrawable() != null;
		});
		assertEquals("320x470", size(splash.getDrawable()));
		assertTrue(events(first), events(first).contains("Show/Splash"));
		// Opening the latch lets the app's start task run, so the menu replaces the splash.
		splashTime.countDown();
		waitUntil(() -> first.findViewById(R.id.btnChildMode) != null);
		ViewGroup banner = (ViewGroup) first.findViewById(R.id.main_banner_first);
		final ImageView house = (ImageView) banner.getChildAt(0);
		waitUntil(() -> {
			shadowOf(picassoThread.getLooper()).idle();
			return house.getDrawable() != null;
		});
		assertEquals("300x50", size(house.getDrawable()));
		// endsWith holds because the banner's Show comes after the splash's Show in the hit list.
		assertTrue(events(first), events(first).endsWith("Show/Banner"));
		house.performClick();
		assertTrue(events(first), events(first).endsWith("Show/Banner Click/Banner"));
		// The click must open the SMALL entry's target with ACTION_VIEW.
		Intent opened = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://games.example/promo", opened.getDataString());
	}

	/** Picasso batches its results on its own looper, which the paused clock does not wake. */
	private static HandlerThread picassoThread(FirstActivity first) throws Exception {
		// Reads Picasso's private "dispatcher" field, then that type's "dispatcherThread"; a
		// rename inside the library breaks this lookup.
		Field dispatcher = Picasso.class.getDeclaredField("dispatcher");
		dispatcher.setAccessible(true);
		Field thread = dispatcher.getType().getDeclaredField("dispatcherThread");
		thread.setAccessible(true);
		// Picasso.with returns the instance the app loads through, so this is the thread its
		// results pass over.
		return (HandlerThread) thread.get(dispatcher.get(Picasso.with(first)));
	}

	@Test
	public void aRemoteSplashFailingAfterTheMenuShowsLeavesTheMenu() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// Both entries point to a path the server lacks, so either download fails with 404.
		files.put("/suzzlegame/splash.txt", ("ORIGINAL_BIG|http://games.example/suzzlegame/gone.jpg\n"
				+ "ORIGINAL_SMALL|http://games.example/suzzlegame/gone.jpg\n").getBytes(StandardCharsets.UTF_8));
		adHost(files);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		final FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		HandlerThread picassoThread = picassoThread(first);
		// the failed download reaches the app only once the menu shows
		shadowOf(picassoThread.getLooper()).pause();
		// The menu appears while Picasso's looper is paused and the failure is still held back.
		waitUntil(() -> first.findViewById(R.id.btnChildMode) != null);
		shadowOf(picassoThread.getLooper()).unPause();
		// Fifty rounds of idling plus 20 ms settles give the failure about a second to reach the
		// app.
		for (int i = 0; i < 50; i++) {
			shadowOf(picassoThread.getLooper()).idle();
			settle(20);
		}
		assertNotNull(first.findViewById(R.id.btnChildMode));
	}

	@Test
	public void withoutAdHostTheSplashIsLocalAndTheBannerTheAdView() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// No proxy is set yet, so the ad host named in the resources cannot be reached.
		CountDownLatch splashTime = holdSplash();
		FirstActivity first = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		assertLocalSplash(first);
		splashTime.countDown();
		waitUntil(() -> first.findViewById(R.id.btnChildMode) != null);
		ViewGroup banner = (ViewGroup) first.findViewById(R.id.main_banner_first);
		// The banner falls back to a single AdView child.
		assertEquals(1, banner.getChildCount());
		assertEquals("Ad", texts(banner.getChildAt(0)).trim());
		assertTrue(banner.getChildAt(0) instanceof AdView);
		// Nothing is tracked when no splash or house banner was shown.
		assertEquals("", events(first));

		Map<String, byte[]> files = new HashMap<String, byte[]>();
		// A first line of LOCAL keeps the local splash even though a small entry follows.
		files.put("/suzzlegame/splash.txt", "LOCAL\nORIGINAL_SMALL|http://games.example/s.jpg\n".getBytes(StandardCharsets.UTF_8));
		// A first line of NOSHOW leaves the banner container with no children at all.
		files.put("/suzzlegame/banner.txt", "NOSHOW\nSMALL|http://games.example/b.jpg#x\n".getBytes(StandardCharsets.UTF_8));
		adHost(files);
		// A new latch is needed because the first one is already open.
		splashTime = holdSplash();
		FirstActivity again = Robolectric.buildActivity(FirstActivity.class, launch).setup().get();
		assertLocalSplash(again);
		splashTime.countDown();
		waitUntil(() -> again.findViewById(R.id.btnChildMode) != null);
		assertEquals(0, ((ViewGroup) again.findViewById(R.id.main_banner_first)).getChildCount());
	}
}
