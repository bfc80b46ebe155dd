/*
 * Serializable value holder for one media folder: its path, a name and the MediaItem entries it
 * holds. toString joins the name and path with a comma.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Album implements Serializable {

    String name;
    /*Path of folder*/
    String path;
    ArrayList<MediaItem> images = new ArrayList<MediaItem>();

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setImages(ArrayList<MediaItem> images) {
        this.images = images;
    }

    public ArrayList<MediaItem> getImages() {
        return images;
    }

    @Override
    public String toString() {
        return name + ", " + path;
    }
}
