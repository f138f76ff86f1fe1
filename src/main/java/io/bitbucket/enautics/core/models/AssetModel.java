/*
 * Holds one asset's path, title, MIME type, jcruuid, thumbnail and duration, which are written
 * only through setters.
 */
package io.bitbucket.enautics.core.models;

public class AssetModel {
    private String path;
    private String title;
    private String mimeType;
    private String jcruuid;
    private String thumbnail;
    /**
     * Boxed so it stays null until setDuration runs, and the primitive setter can never set it
     * back to null.
     */
    private Double duration;

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setJcruuid(String jcruuid) {
        this.jcruuid = jcruuid;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
