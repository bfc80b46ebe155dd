/*
 * Serializable record of one media file: its title, file name, full path, thumbnail path and a
 * selection flag. toString prefixes the file path with a fixed marker.
 */
package app.model;

import java.io.Serializable;

public class MediaItem implements Serializable {

    String title;
    String fileName;
    String filePath;
    String thumbnailPath;
    /**
     * UI selection state kept on the item itself, so list adapters can redraw a recycled view from
     * it.
     */
    boolean selected;


    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getSelected() {
        return selected;
    }

    public String getTitle() {
        return title;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public String toString() {
        return "@@@@@@@@ " + filePath;
    }
}
