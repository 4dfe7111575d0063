package com.dratazo.model;

/**
 * Holds a source path and the media type it is sent with.
 */
public class ImageRequest {
    public String source;
    public com.d.a.t mediaType;

    /**
     * The media type is always set to image/png, whatever the path points to.
     */
    public ImageRequest(String path) {
        source = path;
        mediaType = com.d.a.t.a("image/png");
    }
}
