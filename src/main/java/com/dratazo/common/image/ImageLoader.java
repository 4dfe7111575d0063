/*
 * Wraps Picasso behind static load factories that take a URL string, a File or a Uri and return an
 * ImageRequest. The caller chains placeholder and noFade on the request and finishes with into,
 * which starts the load into an ImageView; cancelRequest stops a pending load for a view.
 */
package com.dratazo.common.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ImageLoader {

    public static ImageRequest load(Context context, String url) {
        return new ImageRequest(context, url);
    }

    public static ImageRequest load(Context context, File file) {
        return new ImageRequest(context, file);
    }

    public static ImageRequest load(Context context, Uri uri) {
        return new ImageRequest(context, uri);
    }

    public static void cancelRequest(Context context, ImageView view) {
        Picasso.with(context).cancelRequest(view);
    }

    /**
     * Holds one Picasso RequestCreator, and each chained call changes that same creator and
     * returns this.
     */
    public static class ImageRequest {

        RequestCreator request;

        ImageRequest(Context context, String url) {
            Picasso picasso = Picasso.with(context);
            // Each constructor switches off Picasso's debug indicators on the instance returned by
            // Picasso.with before building the request.
            picasso.setIndicatorsEnabled(false);
            request = picasso.load(url);
        }

        ImageRequest(Context context, File file) {
            Picasso picasso = Picasso.with(context);
            picasso.setIndicatorsEnabled(false);
            request = picasso.load(file);
        }

        ImageRequest(Context context, Uri uri) {
            Picasso picasso = Picasso.with(context);
            picasso.setIndicatorsEnabled(false);
            request = picasso.load(uri);
        }

        public void into(ImageView view) {
            request.into(view);
        }

        /**
         * A resource id of 0 is skipped, so callers can pass 0 to mean that no placeholder is
         * shown.
         */
        public ImageRequest placeholder(int resId) {
            if (resId != 0) {
                request.placeholder(resId);
            }
            return this;
        }

        public ImageRequest noFade() {
            request.noFade();
            return this;
        }
    }
}
