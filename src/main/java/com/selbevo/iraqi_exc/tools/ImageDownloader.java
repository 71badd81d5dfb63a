/*
 * Each call starts its own AsyncTask, which runs the work in the background and hands the outcome
 * to callbacks on the main thread. download fetches a URL over HTTP, reports progress as it reads
 * and decodes the bytes into a Bitmap. saveBitmap writes a bitmap to a file as PNG, JPEG or
 * whichever format is given. Failures of either kind reach the caller only as an ImageError passed
 * to the error callback, never as a thrown exception.
 */
package com.selbevo.iraqi_exc.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes an image, and writes a bitmap to a file, each off the main thread. The
 * callbacks run on the main thread.
 */
public class ImageDownloader {

	public interface DownloadCallback {
		void onImageDownloaded(Bitmap bitmap);

		void onImageDownloadError(ImageError error);

		void onProgress(int percent);
	}

	public interface ImageSaveListener {
		void onSaved();

		void onSaveError(ImageError error);
	}

	/**
	 * Says in its text what failed.
	 */
	public static class ImageError extends Exception {
		public ImageError(String message) {
			super(message);
		}
	}

	/**
	 * Every download started from this instance reports to this one callback, so overlapping
	 * downloads cannot be told apart by the callback alone.
	 */
	private final DownloadCallback callback;

	public ImageDownloader(DownloadCallback callback) {
		this.callback = callback;
	}

	/**
	 * onProgress is called while reading only when displayProgress is true and the size is known.
	 */
	public void download(final String imageUrl, final boolean displayProgress) {
		// The result is either a Bitmap or an ImageError. Both pass through the single
		// onPostExecute, which picks the callback by the result's type.
		new AsyncTask<Void, Integer, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
					try {
						connection.setConnectTimeout(10000);
						connection.setReadTimeout(10000);
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							return new ImageError("download of " + imageUrl + " failed: HTTP " + connection.getResponseCode());
						}
						// This is -1 when the server sends no length, and then no progress is
						// published.
						int size = connection.getContentLength();
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						try (InputStream in = connection.getInputStream()) {
							byte[] buffer = new byte[8192];
							for (int n; (n = in.read(buffer)) != -1; ) {
								data.write(buffer, 0, n);
								if (displayProgress && size > 0) {
									// Integer division: 3000 of 8000 bytes gives 3000*100/8000 =
									// 37.
									publishProgress(data.size() * 100 / size);
								}
							}
						}
						// decodeByteArray gives null for bytes it cannot decode, which becomes an
						// error instead of a null bitmap reaching the callback.
						Bitmap bitmap = BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
						if (bitmap == null) {
							return new ImageError("the data at " + imageUrl + " is not an image");
						}
						return bitmap;
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					return new ImageError("download of " + imageUrl + " failed: " + e);
				}
			}

			@Override
			protected void onProgressUpdate(Integer... percent) {
				callback.onProgress(percent[0]);
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof Bitmap) {
					callback.onImageDownloaded((Bitmap) result);
				} else {
					// doInBackground returns only a Bitmap or an ImageError, so anything that is
					// not a Bitmap is cast to ImageError here.
					callback.onImageDownloadError((ImageError) result);
				}
			}
		}.execute();
	}

	/**
	 * A file that already holds data is written again only when shouldOverwrite is true.
	 */
	public static void saveBitmap(final File file, final Bitmap bitmap, final ImageSaveListener listener,
			final Bitmap.CompressFormat format, final boolean shouldOverwrite) {
		new AsyncTask<Void, Void, ImageError>() {
			@Override
			protected ImageError doInBackground(Void... params) {
				// length() is 0 for a missing or empty file, so such a file is always written. The
				// check must come before FileOutputStream, which truncates the file on opening.
				if (file.length() != 0 && !shouldOverwrite) {
					return new ImageError(file + " already exists");
				}
				try (FileOutputStream out = new FileOutputStream(file)) {
					// Quality 100 is the best quality; lossless formats such as PNG ignore the
					// value.
					if (!bitmap.compress(format, 100, out)) {
						return new ImageError("the bitmap could not be encoded as " + format);
					}
					// A null result means success, and onPostExecute turns it into onSaved.
					return null;
				} catch (IOException e) {
					return new ImageError("writing " + file + " failed: " + e);
				}
			}

			@Override
			protected void onPostExecute(ImageError error) {
				if (error == null) {
					listener.onSaved();
				} else {
					listener.onSaveError(error);
				}
			}
		}.execute();
	}
}
