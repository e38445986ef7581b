/*
 * Describes one image on the camera screen: downloaded images carry a bitmap, file id and
 * sequence, while new photos carry a uri and a path.
 */
package com.obvito.cornPdaWebC;

import android.graphics.Bitmap;
import android.net.Uri;

public class ImageData {
    Bitmap image;
    Uri uri;
    String path;
    /**
     * True marks an image already on the server, so a save skips its upload. getSavedFileFlag
     * unboxes this field, so it must not be set to null.
     */
    Boolean savedFileFlag = false;
    String fileId;
    String fileSeq;

    public void setSavedFileFlag(Boolean savedFileFlag) {
        this.savedFileFlag = savedFileFlag;
    }

    public void setFileId(String fid) {
        this.fileId = fid;
    }

    public void setFileSeq(String seq) {
        this.fileSeq = seq;
    }

    public Bitmap getImage() {
        return this.image;
    }

    public boolean getSavedFileFlag() {
        return this.savedFileFlag;
    }

    public String getFileId() {
        return this.fileId;
    }

    public String getFileSeq() {
        return this.fileSeq;
    }

    public void setImage(Bitmap image){
        this.image = image;
    }

    public String getPath(){
        return path;
    }

    public Uri getUri(){
        return uri;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
