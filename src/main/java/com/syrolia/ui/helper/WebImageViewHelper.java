/*
 * setUrlDrawable records the requested URL for the view and downloads it on a pool of two threads.
 * It hands the bitmap back through a main-thread Handler, which sets it only if the view still
 * wants that URL. Nothing is cached, so every call downloads again.
 */
package com.syrolia.ui.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.syrolia.chengchebao.R;
import com.syrolia.ui.base.CloudApp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a photo from the web in an ImageView. The download runs on a worker thread and the
 * image is set on the UI thread. A view that is given a newer URL (or null) before an older
 * download ends keeps only the newest one. A URL without a scheme is taken relative to the
 * photo server.
 */
public class WebImageViewHelper {

	/**
	 * At most two downloads run at a time; the rest wait in the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** the latest URL asked for each view; used only on the UI thread */
	private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();

	public static void setUrlDrawable(final ImageView imageView, String url) {
		if (url == null) {
			pending.remove(imageView);
			return;
		}
		final String fullUrl = url.indexOf("://") > 0 ? url
				: CloudApp.getContext().getString(R.string.photo_server) + url;
		pending.put(imageView, fullUrl);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(fullUrl);
				handler.post(new Runnable() {
					public void run() {
						// A failed download leaves both the view and its pending entry as they
						// were.
						if (bitmap == null)
							return;
						// Asking twice for the same URL runs two downloads. The first to end sets
						// the image and removes the entry, so the second is dropped.
						if (fullUrl.equals(pending.get(imageView))) {
							pending.remove(imageView);
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Only a 200 answer is decoded. decodeStream itself gives null for data that is not an
			// image.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
