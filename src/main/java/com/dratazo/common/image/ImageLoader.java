package com.dratazo.common.image;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.d.b.u;
import com.d.b.y;

import java.io.File;

public class ImageLoader {

    public static ImageRequest load(Context context, String url) {
        ImageRequest request = new ImageRequest(context, url);
        return request;
    }

    public static ImageRequest load(Context context, File file) {
        ImageRequest request = new ImageRequest(context, file);
        return request;
    }

    public static ImageRequest load(Context context, Uri uri) {
        ImageRequest request = new ImageRequest(context, uri);
        return request;
    }

    public static void cancelRequest(Context context, ImageView view) {
        u.a(context).a(view);
    }

    public static class ImageRequest {

        y request;

        ImageRequest(Context context, String url) {
            u picasso = u.a(context);
            picasso.a(false);
            request = picasso.a(url);
        }

        ImageRequest(Context context, File file) {
            u picasso = u.a(context);
            picasso.a(false);
            request = picasso.a(file);
        }

        ImageRequest(Context context, Uri uri) {
            u picasso = u.a(context);
            picasso.a(false);
            request = picasso.a(uri);
        }

        public void into(ImageView view) {
            request.a(view);
        }

        public ImageRequest placeholder(int resId) {
            if (resId != 0) {
                request.a(resId);
            }
            return this;
        }

        public ImageRequest noFade() {
            request.b();
            return this;
        }
    }
}
