package com.cytevik.www.orthers;

import android.os.Environment;

/**
 * Folders the app writes to on external storage.
 */
public class StoragePaths {

    /** ID-card photos taken for opening the bank account; emptied after each use. */
    public static String idCardDir = Environment.getExternalStorageDirectory().getPath() + "/cytevik/idcard";
}
