package com.obvito.cornPdaWebC;

import android.net.Uri;

public class CameraImageItem {

    Uri imageUri; // 이미지 경로

    /**
     * Returns imageUri and changes nothing.
     */
    public Uri setImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri uri) {
        this.imageUri = uri;
    }

}
