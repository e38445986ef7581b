/*
 * Downloads one server image on a background thread. Back on the main thread, it adds the image to
 * the adapter as an ImageData marked saved, with its file id and sequence, so a later save does
 * not upload it again.
 */
package com.obvito.cornPdaWebC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LoadImagefromUrl extends AsyncTask<Object, Void, Bitmap> {

    MultiImageAdapter mAdapter;
    ImageData imageData = new ImageData();
    String fileId;
    String fileSeq;

    @Override
    protected Bitmap doInBackground(Object... args) {
        mAdapter = (MultiImageAdapter)args[0];
        String url = (String)args[1];
        fileId = (String)args[2];
        fileSeq = (String)args[3];
        //load Bitmap
        return loadBitmap(url);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        imageData.setImage(result);
        imageData.setSavedFileFlag(true);
        imageData.setFileId(fileId);
        imageData.setFileSeq(fileSeq);
        mAdapter.addImage(imageData);
    }

    /**
     * Returns null when the URL is malformed, the connection or read fails, or the data cannot be
     * decoded. onPostExecute still adds an entry in that case, with no bitmap.
     */
    public Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL newurl = new URL(url);
            URLConnection conn = newurl.openConnection();
            conn.connect();
            try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream())) {
                bitmap = BitmapFactory.decodeStream(bis);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
