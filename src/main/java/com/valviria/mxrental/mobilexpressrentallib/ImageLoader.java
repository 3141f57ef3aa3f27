package com.valviria.mxrental.mobilexpressrentallib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures into ImageViews. A bitmap in the MemoryCache is shown at once; otherwise the
 * stub image is shown while a worker thread decodes the file, and the result is posted to the
 * main thread. Source 0 reads from the file system, source 1 from the app's assets; a non-empty
 * basePath is the folder the paths are relative to. Pictures are decoded with a power-of-two
 * sample size that keeps both sides at least requiredSize pixels (0 means 100), so a grid never
 * decodes full-size photos. A view handed a new path before its old one finished loading (list
 * and grid adapters recycle their views) only ever shows the newest.
 */
public class ImageLoader {
	private static final int DEFAULT_REQUIRED_SIZE = 100;
	private static final ExecutorService WORKERS = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	MemoryCache memoryCache = new MemoryCache();
	ExecutorService executorService = WORKERS;
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final int source;
	private final int requiredSize;
	private final int stubId;
	private final String basePath;

	public ImageLoader(Context context, int source, int requiredSize, int stubId, String basePath) {
		this.context = context;
		this.source = source;
		this.requiredSize = requiredSize > 0 ? requiredSize : DEFAULT_REQUIRED_SIZE;
		this.stubId = stubId;
		this.basePath = basePath == null ? "" : basePath;
	}

	public void DisplayImage(String path, ImageView imageView) {
		imageViews.put(imageView, path);
		Bitmap bitmap = memoryCache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else {
			imageView.setImageResource(stubId);
			executorService.submit(new PhotoLoader(path, imageView));
		}
	}

	/**
	 * Forgets the cached bitmap of one path, so the next DisplayImage reads the file again.
	 */
	public void clearSingleFile(String path) {
		memoryCache.clearSingleFile(path);
	}

	/**
	 * Returns null when the picture can't be read or decoded.
	 */
	private Bitmap decode(String path) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decodeStream(path, bounds);
			int scale = 1;
			while (bounds.outWidth / (scale * 2) >= requiredSize && bounds.outHeight / (scale * 2) >= requiredSize) {
				scale *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return decodeStream(path, options);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			memoryCache.clear();
		}
		return null;
	}

	private Bitmap decodeStream(String path, BitmapFactory.Options options) throws IOException {
		String fullPath = basePath.isEmpty() ? path : new File(basePath, path).getPath();
		InputStream in = source == 1 ? context.getAssets().open(fullPath) : new FileInputStream(fullPath);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * True when the view has since been handed another path.
	 */
	private boolean imageViewReused(String path, ImageView imageView) {
		String current = imageViews.get(imageView);
		return current == null || !current.equals(path);
	}

	private class PhotoLoader implements Runnable {
		private final String path;
		private final ImageView imageView;

		PhotoLoader(String path, ImageView imageView) {
			this.path = path;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (imageViewReused(path, imageView)) {
				return;
			}
			final Bitmap bitmap = decode(path);
			if (bitmap != null) {
				DgImageInformation info = new DgImageInformation();
				info.bitmap = bitmap;
				memoryCache.put(path, info);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (imageViewReused(path, imageView)) {
						return;
					}
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
					else {
						imageView.setImageResource(stubId);
					}
				}
			});
		}
	}
}
