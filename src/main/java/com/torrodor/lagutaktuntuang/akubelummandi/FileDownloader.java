/*
 * Intents are handled one at a time on the IntentService worker thread, while CANCEL is caught in
 * onStartCommand on the main thread and shared through cancelledUri, which the copy loop polls.
 * The outcome of each request is announced only by broadcasts, each of which repeats FROM_URI so a
 * receiver can tell which download it concerns.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH one intent at a time, sending the ACCEPT_HEADER and refusing an
 * answer whose content type is in UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR; a file left unfinished is deleted.
 */
public class FileDownloader extends IntentService {

	/**
	 * The URI whose download the last CANCEL asked to stop. Volatile because onStartCommand sets it
	 * on the main thread while onHandleIntent reads it on the worker thread.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because queued intents reach onHandleIntent only after the
		// running download finishes; the cancel intent itself is then ignored there.
		if (intent != null && "com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelledUri = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH");
		String accept = intent.getStringExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.UNACCEPTABLE_MIME_TYPES");
		// Clears a cancel recorded for an earlier download before this one starts.
		cancelledUri = null;
		// DOWNLOADING is sent before connecting and carries the target path.
		sendBroadcast(result("DOWNLOADING", fromUri).putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH", toPath));

		String error = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			// The content type is reduced to its lower-case MIME part, so "Audio/MPEG; charset=x"
			// becomes "audio/mpeg"; a missing type becomes "" and is matched as such against the
			// list.
			String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			// Any status outside 200 to 299 is an error: for 404, 404 / 100 is 4.
			if (code / 100 != 2) {
				error = "HTTP " + code + " for " + fromUri;
			} else if (unacceptable != null && unacceptable.contains(mimeType)) {
				error = "Unacceptable content type " + mimeType + " for " + fromUri;
			} else {
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(toPath);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel flag is checked before every read, so a cancel stops the copy
					// within one 8 KB buffer, leaving a partial file.
					while (!fromUri.equals(cancelledUri) && (count = in.read(buffer)) != -1)
						out.write(buffer, 0, count);
				} finally {
					// The output is closed first so the written bytes reach the file before the
					// input is released.
					out.close();
					in.close();
				}
			}
		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (connection != null) connection.disconnect();
		}

		// Cancellation is checked before the error, so a cancelled download reports CANCELLED even
		// if it also failed; both cases delete the file, which may not exist when the failure came
		// before it was opened.
		if (fromUri.equals(cancelledUri)) {
			new File(toPath).delete();
			sendBroadcast(result("CANCELLED", fromUri));
		} else if (error != null) {
			new File(toPath).delete();
			sendBroadcast(result("ERROR", fromUri).putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.ERROR_MESSAGE", error));
		} else {
			// AUTOPLAY is copied from the request, false when it was not set.
			sendBroadcast(result("DOWNLOADED", fromUri)
					.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.TO_PATH", toPath)
					.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY",
							intent.getBooleanExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.AUTOPLAY", false)));
		}
	}

	private Intent result(String name, String fromUri) {
		Intent intent = new Intent("com.torrodor.lagutaktuntuang.akubelummandi.FileDownloader.broadcast." + name);
		// Android delivers an intent only to filters that list every category it carries, so
		// receivers of these broadcasts must include the default category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent.putExtra("com.torrodor.lagutaktuntuang.akubelummandi.extra.FROM_URI", fromUri);
	}
}
