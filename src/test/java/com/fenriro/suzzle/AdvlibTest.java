/*
 * Checks the advlib helpers against a JDK HttpServer bound to a free loopback port. The handler
 * answers 200 with the body registered for a path, or 404, and counts every request by path so
 * tests can prove how often a URL was fetched. The served and hits maps are shared between the
 * test thread and the server's thread, so every access to either holds the lock on served.
 * Addresses on port 1 stand for a server that refuses the connection.
 */
package com.fenriro.suzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import com.fenriro.advlib.AdvUtility;
import com.fenriro.advlib.FileCache;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Job 16 and the advlib rules jobs 2 rests on: FileCache, FetchURLTask, screen data, banner and splash config. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvlibTest extends AppTest {

	private HttpServer web;
	/**
	 * Response bodies by request path; hits counts each request by path, 404s included.
	 */
	private final Map<String, byte[]> served = new HashMap<String, byte[]>();
	private final Map<String, Integer> hits = new HashMap<String, Integer>();

	@Before
	public void startWeb() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", ex -> {
			byte[] body;
			synchronized (served) {
				hits.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
				body = served.get(ex.getRequestURI().getPath());
			}
			// A length of -1 sends a 404 with no body; otherwise the exact body length is sent.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		web.start();
	}

	@After
	public void stopWeb() {
		web.stop(0);
	}

	private String serve(String path, byte[] body) {
		synchronized (served) {
			served.put(path, body);
		}
		return url(path);
	}

	private String serve(String path, String text) {
		return serve(path, text.getBytes(StandardCharsets.UTF_8));
	}

	private String url(String path) {
		return "http://127.0.0.1:" + web.getAddress().getPort() + path;
	}

	private int hits(String path) {
		synchronized (served) {
			return hits.getOrDefault(path, 0);
		}
	}

	/** The folder FileCache keeps its files in: on the external storage if it can, else the app's cache. */
	private static File cacheFolder(Activity activity, String name) {
		// Uses the named folder on external storage when it exists as a directory, otherwise the
		// activity's cache dir.
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), name);
		return folder.isDirectory() ? folder : activity.getCacheDir();
	}

	private static String[] screen(String qualifiers) {
		// The qualifiers are set before the activity is built so getScreenData sees that width,
		// height and density.
		RuntimeEnvironment.setQualifiers(qualifiers);
		return AdvUtility.getScreenData(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void fileCacheDownloadsOnceAndReadsBackFromItsFolder() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(12, 7, BufferedImage.TYPE_INT_RGB), "png", png);
		String picture = serve("/pic.png", png.toByteArray());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileCache cache = new FileCache(activity, "advlib-test");
		// Nothing is cached yet, so getFile gives null without downloading.
		assertNull(cache.getFile(picture));

		BitmapDrawable written = cache.writeFile(picture);
		assertEquals(12, written.getBitmap().getWidth());
		// One hit proves writeFile downloaded the picture exactly once.
		assertEquals(1, hits("/pic.png"));
		// The file is named by the URL's hashCode, and no descriptor on it may stay open after
		// writeFile.
		assertEquals(0, openFiles(new File(cacheFolder(activity, "advlib-test"), String.valueOf(picture.hashCode()))));
		// A new FileCache on the same folder reads the file back, and the hit count stays 1, so
		// nothing was downloaded again.
		BitmapDrawable read = new FileCache(activity, "advlib-test").getFile(picture);
		assertEquals(7, read.getBitmap().getHeight());
		assertEquals(1, hits("/pic.png"));

		// A 404 and a refused connection both give null, and the 404 leaves no cached file.
		assertNull(cache.writeFile(url("/missing.png")));
		assertNull(cache.getFile(url("/missing.png")));
		assertNull(cache.writeFile("http://127.0.0.1:1/closed.png"));
	}

	@Test
	public void oldFilesLeaveTheFileCacheFolderWhenItIsBuilt() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String picture = url("/p.png");
		// The first construction creates the folder that the two files are put in.
		new FileCache(activity, "advlib-old");
		File folder = cacheFolder(activity, "advlib-old");
		File old = new File(folder, String.valueOf(picture.hashCode()));
		File recent = new File(folder, "recent");
		assertTrue(old.createNewFile() && recent.createNewFile());
		// One file is made 31 days old and the other 29; building the cache again removes the
		// first and keeps the second.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
		assertTrue(recent.setLastModified(System.currentTimeMillis() - 29L * 24 * 60 * 60 * 1000));
		new FileCache(activity, "advlib-old");
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void fetchUrlTaskGetsTheAddressOnce() throws Exception {
		String ping = serve("/ping", "ok");
		new AdvUtility.FetchURLTask().execute(ping).get();
		assertEquals(1, hits("/ping"));
		// A refused connection must not make get() throw.
		new AdvUtility.FetchURLTask().execute("http://127.0.0.1:1/closed").get();
	}

	@Test
	public void screenDataBands() {
		// 320x480 is SMALL with ORIGINAL_SMALL, while 321x481 is already NORMAL with ORIGINAL_BIG.
		// A square 799x799 reports LANDSCAPE. 480x800 is LARGE but 800x480 is SMALL, so the size
		// band depends on orientation.
		assertArrayEquals(new String[] { "SMALL", "PORTRAIT", "ORIGINAL_SMALL" }, screen("w320dp-h480dp-mdpi"));
		assertArrayEquals(new String[] { "NORMAL", "PORTRAIT", "ORIGINAL_BIG" }, screen("w321dp-h481dp-mdpi"));
		assertArrayEquals(new String[] { "NORMAL", "LANDSCAPE", "ORIGINAL_BIG" }, screen("w799dp-h799dp-mdpi"));
		assertArrayEquals(new String[] { "LARGE", "PORTRAIT", "ORIGINAL_BIG" }, screen("w480dp-h800dp-mdpi"));
		assertArrayEquals(new String[] { "SMALL", "LANDSCAPE", "ORIGINAL_BIG" }, screen("w800dp-h480dp-mdpi"));
	}

	@Test
	public void bannerConfigLines() {
		String config = serve("/banner.txt", "LARGE|big.png#http://big\nNORMAL without separator\n"
				+ "NORMAL|normal.png#http://site/a#b\nSMALL|small.png#http://small\n");
		assertArrayEquals(new String[] { "normal.png", "http://site/a#b" }, AdvUtility.getBanner(config, "NORMAL"));
		assertArrayEquals(new String[] { "small.png", "http://small" }, AdvUtility.getBanner(config, "SMALL"));
		String admob = serve("/admob.txt", "SMALL|x#y\nADMOB\nNORMAL|normal.png#http://site\n");
		// ADMOB or NOSHOW alone on a line wins once reached, even before a later matching size
		// line.
		assertArrayEquals(new String[] { "ADMOB" }, AdvUtility.getBanner(admob, "NORMAL"));
		String noshow = serve("/noshow.txt", "NOSHOW\nNORMAL|normal.png#http://site\n");
		assertArrayEquals(new String[] { "NOSHOW" }, AdvUtility.getBanner(noshow, "NORMAL"));
		// A missing size, a refused connection and a malformed URL all give ADMOB.
		assertArrayEquals(new String[] { "ADMOB" }, AdvUtility.getBanner(serve("/none.txt", "LARGE|a#b\n"), "NORMAL"));
		assertArrayEquals(new String[] { "ADMOB" }, AdvUtility.getBanner("http://127.0.0.1:1/banner.txt", "NORMAL"));
		assertArrayEquals(new String[] { "ADMOB" }, AdvUtility.getBanner("not a url", "NORMAL"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// For a house banner the result holds an ImageView, the image name and the link.
		Object[] house = AdvUtility.getBannerView(activity, "NORMAL", config, "unit", "false", "a,,b");
		assertTrue(house[0] instanceof android.widget.ImageView);
		assertEquals("normal.png", house[1]);
		assertEquals("http://site/a#b", house[2]);
		// NOSHOW gives no view, and ADMOB with these arguments gives a TextView reading Ad with no
		// image name.
		assertNull(AdvUtility.getBannerView(activity, "NORMAL", noshow, "unit", "false", null)[0]);
		Object[] ad = AdvUtility.getBannerView(activity, "NORMAL", admob, "unit", "true", null);
		assertEquals("Ad", ((android.widget.TextView) ad[0]).getText().toString());
		assertNull(ad[1]);
	}

	@Test
	public void splashConfigLines() {
		// Lines read SIZE|url, and the URL for the matching size is returned.
		String config = serve("/splash.txt", "ORIGINAL_BIG|http://x/big.png\nORIGINAL_SMALL|http://x/small.png\n");
		assertEquals("http://x/big.png", AdvUtility.getSplashScreen(config, "ORIGINAL_BIG"));
		assertEquals("http://x/small.png", AdvUtility.getSplashScreen(config, "ORIGINAL_SMALL"));
		String local = serve("/local.txt", "ORIGINAL_BIG|http://x/big.png\nLOCAL\nORIGINAL_SMALL|http://x/small.png\n");
		assertEquals("http://x/big.png", AdvUtility.getSplashScreen(local, "ORIGINAL_BIG"));
		// A LOCAL line ends the search, so sizes listed after it give null.
		assertNull(AdvUtility.getSplashScreen(local, "ORIGINAL_SMALL"));
		// A size that is not listed, or a refused connection, also gives null.
		assertNull(AdvUtility.getSplashScreen(serve("/other.txt", "ORIGINAL_BIG|http://x/big.png\n"), "ORIGINAL_SMALL"));
		assertNull(AdvUtility.getSplashScreen("http://127.0.0.1:1/splash.txt", "ORIGINAL_SMALL"));
	}
}
