/*
 * Holds only an image Uri, set and read through its two accessors.
 */
package com.obvito.cornPdaWebC;

import android.net.Uri;

public class CameraImageItem {

    Uri imageUri; // 이미지 경로

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri uri) {
        this.imageUri = uri;
    }

}
