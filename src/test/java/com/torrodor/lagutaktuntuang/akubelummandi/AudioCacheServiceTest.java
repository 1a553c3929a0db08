/*
 * Exercises AudioCacheService end to end. Each test sends an action intent to the created service,
 * runs whatever services it started, and then checks broadcasts, files under the cache directory
 * and the service's own status. A local HttpServer on a free loopback port answers /song.mp3 with
 * audio, /page.mp3 with the same bytes labelled text/html, and /slow.mp3 as a trickling stream.
 * Intents are copied through a Parcel before they run, so extras travel as they would between
 * processes. The main looper is idled after each step, so posted callbacks and broadcasts happen
 * before the asserts.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.torrodor.lagutaktuntuang.akubelummandi.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives AudioCacheService with the intents the screens send, running each service it starts
 * (Robolectric only records those), against an HTTP server on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of the action, broadcast and extra names the service uses; each test builds a name as
	 * P plus a suffix.
	 */
	private static final String P = "com.torrodor.lagutaktuntuang.akubelummandi.";
	/**
	 * Any bytes will do; the tests check that they arrive unchanged, not that they decode.
	 */
	private static final byte[] AUDIO = "ID3 not really an mp3, but bytes to cache".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Runs the server's handlers; a cached pool adds threads as needed, so a blocked slow.mp3
	 * handler does not hold up the other paths.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Cleared in tearDown to end the slow.mp3 loop; volatile because server threads read it.
	 */
	private volatile boolean stalling = true;
	/**
	 * Written on a server thread and read by the test thread after the download.
	 */
	private volatile String acceptSeen;
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> cacheService;
	private AudioCacheService service;
	/** Held here because the screens reach it through a weak reference. */
	private AudioService audioService;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and base records which one it picked.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/song.mp3", exchange -> {
			acceptSeen = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		// Sends a little at a time until the test ends, like a long download.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the response chunked, with no declared end, so the client keeps
			// reading until the handler closes the exchange.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			try {
				// At most 500 × 20 ms, about 10 seconds, which matches the limit in await.
				for (int i = 0; i < 500 && stalling; i++) {
					body.write(AUDIO);
					body.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
			exchange.close();
		});
		server.setExecutor(executor);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Created but not started; each test starts it through startCacheService.
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		service = cacheService.get();
	}

	@After
	public void tearDown() {
		stalling = false;
		// stop(0) closes the server without waiting for open exchanges.
		server.stop(0);
		executor.shutdownNow();
	}

	@Test
	public void downloadIsCachedFoundAgainAndDeleted() throws Exception {
		String uri = base + "/song.mp3";
		// The first download starts a downloader service, which runStartedServices runs to
		// completion.
		startCacheService("DOWNLOAD", uri);
		runStartedServices();
		Intent downloaded = lastBroadcast("AudioCache.broadcast.DOWNLOADED");
		String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
		// Cached files live in the audio folder under the app's cache directory.
		assertEquals(new File(app.getCacheDir(), "audio"), new File(path).getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", acceptSeen);
		assertTrue(service.isCached(uri));

		// A second download of a uri that is already cached answers ALREADY_IN_CACHE with the same
		// path and starts nothing.
		startCacheService("DOWNLOAD", uri);
		assertEquals(path, lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertNull(shadowApp.getNextStartedService());
		// Called directly, download queues a start whose OVERWRITE extra is true even though the
		// uri is cached.
		service.download(uri, true, true);
		assertTrue(shadowApp.peekNextStartedService().getBooleanExtra(P + "extra.OVERWRITE", false));
		runStartedServices();

		startCacheService("DELETE", uri);
		// Polls, because the DELETED broadcast may arrive after startCacheService returns.
		await(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void htmlAnswerAndUnreachableServerEndInError() throws Exception {
		// Binding a socket and then closing it leaves a port with nothing listening, so
		// connections to it are refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/song.mp3";
		closed.close();
		for (String uri : new String[] { base + "/page.mp3", unreachable }) {
			startCacheService("DOWNLOAD", uri);
			runStartedServices();
			assertEquals(Status.ERROR, service.getStatus(uri));
			assertFalse(new File(service.getPath(uri)).exists());
			// Only the HTML answer reaches the content-type check; the text of the refused
			// connection's error is not checked.
			if (!uri.equals(unreachable))
				assertTrue(lastBroadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		}
	}

	@Test
	public void cancelReachesARunningDownload() throws Exception {
		final String uri = base + "/slow.mp3";
		startCacheService("DOWNLOAD", uri);
		ServiceController<FileDownloader> downloader =
				Robolectric.buildService(FileDownloader.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);
		// Waits until some bytes are on disk, so the cancel reaches a download that is in
		// progress.
		await(() -> service.getStatus(uri) == Status.DOWNLOADING && new File(service.getPath(uri)).length() > 0);
		service.cancelDownload(uri);
		// cancelDownload queues another start; delivering that intent to the running downloader is
		// what reaches the download.
		downloader.withIntent(shadowApp.getNextStartedService()).startCommand(0, 2);
		await(() -> service.getStatus(uri) == Status.CANCELLED);
		// A cancelled download leaves no partial file behind.
		assertFalse(new File(service.getPath(uri)).exists());
		assertFalse(service.isCached(uri));
	}

	@Test
	public void indexSavedToOneFileIsLoadedWhenSwitchedBack() throws Exception {
		String uri = base + "/song.mp3";
		// Loading one.dat first makes it the index that the following download is recorded in.
		startCacheService("LOAD_CACHE", "one.dat");
		runStartedServices();
		startCacheService("DOWNLOAD", uri);
		runStartedServices();
		String path = service.getPath(uri);
		// The save of one.dat and the load of two.dat are both queued before anything runs, and
		// they run in that order.
		startCacheService("SAVE_CACHE", "one.dat");
		startCacheService("LOAD_CACHE", "two.dat");
		runStartedServices();
		// two.dat has no entry for the uri.
		assertFalse(service.contains(uri));

		service.switchCache("one.dat");
		runStartedServices();
		assertNotNull(lastBroadcast("AudioCache.broadcast.SAVED"));
		assertEquals("one.dat", lastBroadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached(uri));
		assertEquals(Status.DOWNLOADED, service.getStatus(uri));
		// The reloaded entry keeps the same path, so the file from the first download is found
		// again.
		assertEquals(path, service.getPath(uri));
	}

	@Test
	public void eachScreenBindsTheCacheServiceAndSyncsItsPlaylist() throws Exception {
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Robolectric answers bindService for these two components with the given binders, so the
		// screens bind to these very instances.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service.onBind(null));
		syncs(Audio219197.class, R.array.Audio219197_track_files, R.array.Audio219197_track_titles,
				R.array.Audio219197_track_descriptions, R.array.Audio219197_track_types);
		syncs(Audio219201.class, R.array.Audio219201_track_files, R.array.Audio219201_track_titles,
				R.array.Audio219201_track_descriptions, R.array.Audio219201_track_types);
	}

	/** A persisted entry whose file is missing is unmarked by the screen's CacheSyncTask. */
	private void syncs(Class<? extends Activity> screen, int files, int titles, int descriptions, int types) throws Exception {
		// The first track of the screen's playlist, built from the same resource arrays the screen
		// uses.
		final String uri = new Playlist.Builder(app).loadFromResources(app, files, titles, descriptions, types).build().getUriAt(0);
		// READY and persisted, but with no file on disk: the state the screen's sync is expected
		// to clear.
		service.setStatus(uri, Status.READY);
		service.setPersisted(uri, true);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		// Polls until the screen's background sync has cleared the flag.
		await(() -> !service.getItem(uri).persisted);
		controller.stop();
		// Stopping the screen must unbind, which leaves Robolectric with no remaining connections.
		assertTrue(shadowApp.getBoundServiceConnections().isEmpty());
	}

	/** Sends an AudioCache action as the screens do; the name goes in FROM_URI or FILENAME. */
	private void startCacheService(String action, String name) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// The CACHE actions, LOAD_CACHE and SAVE_CACHE, take a file name; DOWNLOAD and DELETE take
		// a uri.
		intent.putExtra(P + (action.endsWith("CACHE") ? "extra.FILENAME" : "extra.FROM_URI"), name);
		// Set on every action; the DOWNLOADED broadcast carries it back.
		intent.putExtra(P + "extra.AUTOPLAY", true);
		cacheService.withIntent(intent).startCommand(0, 1);
		// Idling runs whatever the service posted to the main thread, such as its broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each service started so far with a parcelled copy of its intent, as another process gets it. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		Intent next;
		// Loops until no starts remain, so services started by a run are run as well.
		while ((next = shadowApp.getNextStartedService()) != null) {
			Parcel parcel = Parcel.obtain();
			next.writeToParcel(parcel, 0);
			// Rewinds so the read starts at what was just written.
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			Class<?> type = Class.forName(next.getComponent().getClassName());
			// handleIntent runs onHandleIntent on this thread, so each service finishes before the
			// next one starts.
			Robolectric.buildIntentService((Class<? extends IntentService>) type, copy).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Intent lastBroadcast(String action) {
		Intent found = null;
		// Keeps the last match, so a test sees the newest broadcast of that action, or null when
		// there is none.
		for (Intent intent : shadowApp.getBroadcastIntents())
			if ((P + action).equals(intent.getAction()))
				found = intent;
		return found;
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Ten seconds in all.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round idles the main looper, so the main-thread work the condition depends on
			// can run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
