/*
 * Pairs a source path with an OkHttp media type, which the constructor sets to image/png whatever
 * the path.
 */
package com.dratazo.model;

public class ImageFile {
    public String source;
    public com.squareup.okhttp.MediaType mediaType;

    public ImageFile(String path) {
        source = path;
        mediaType = com.squareup.okhttp.MediaType.parse("image/png");
    }
}
