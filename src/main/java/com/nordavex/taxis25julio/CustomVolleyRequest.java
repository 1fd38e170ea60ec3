/*
 * Keeps one process-wide Volley request queue with an image loader that caches bitmaps in memory
 * by URL, and can also end any other request queue. getInstance builds the instance on its first
 * call and returns that same object afterwards, so every caller shares the image loader and its
 * queue until the static field is cleared. stop works on whatever queue is passed in, not only
 * this one.
 */
package com.nordavex.taxis25julio;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class CustomVolleyRequest {

    private static CustomVolleyRequest customVolleyRequest;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private CustomVolleyRequest(Context context) {
        // Only the application context is held, so the queue does not keep a screen alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // No size function is overridden, so the cache counts entries: it holds at most 20
            // bitmaps and evicts the least recently used one.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two threads cannot both see null and build two queues; the context is
     * read only on the first call.
     */
    public static synchronized CustomVolleyRequest getInstance(Context context) {
        if (customVolleyRequest == null) {
            customVolleyRequest = new CustomVolleyRequest(context);
        }
        return customVolleyRequest;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    // Ends a screen's queue: its requests are cancelled, so no answer reaches the closed screen, and its threads stop
    public static void stop(RequestQueue queue) {
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Returning true for every request means all of them are cancelled, both queued
                // and in flight, before the queue stops.
                return true;
            }
        });
        queue.stop();
    }
}
