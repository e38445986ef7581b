/*
 * Holds app-wide static values; url is the server prefix CameraActivity builds download links
 * from.
 */
package com.obvito.cornPdaWebC;

import android.app.Application;

public class GV extends Application {

    public static String Sessionid="";
    public static long sessionTime=0;
    public static String url="";
    public static boolean sessionLive=false;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
