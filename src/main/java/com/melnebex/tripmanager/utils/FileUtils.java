package com.melnebex.tripmanager.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** Deletes the trip routes kept on the device (the "routes" folder of the app's files). */
    public static void cleanRouteFiles(Context context) {
        File[] files = new File(context.getFilesDir(), "routes").listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }
}
