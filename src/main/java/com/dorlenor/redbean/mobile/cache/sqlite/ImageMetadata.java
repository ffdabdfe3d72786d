/*
 * A plain holder for one image record, filled through setters, whose path, MIME type and fetch
 * time CacheProvider reads to decide whether to serve or refetch a cached image.
 */
package com.dorlenor.redbean.mobile.cache.sqlite;

/**
 * One row of the images table: where a cached image file lies and when it was fetched.
 */
public class ImageMetadata {
    private long internalId;
    private String imageId;
    private String path;
    private String mimeType;
    /**
     * Milliseconds since the epoch, since openFile compares it with System.currentTimeMillis.
     */
    private long timestamp;

    public void setInternalId(long internalId) {
        this.internalId = internalId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
