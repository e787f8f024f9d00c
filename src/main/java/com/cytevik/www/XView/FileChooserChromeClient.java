/*
 * Hands each WebView file-chooser request to the supplied callback. Returning true tells WebView
 * the request is being handled, so the callback's owner must later deliver a result, or null, to
 * filePathCallback.
 */
package com.cytevik.www.XView;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class FileChooserChromeClient extends WebChromeClient {

    public FileChooserChromeClient(FileChooserCallback mCallback) {
        callback = mCallback;
    }

    private FileChooserCallback callback;

    public interface FileChooserCallback {
        void onFileChosen(ValueCallback<Uri[]> filePathCallback);
    }


    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        callback.onFileChosen(filePathCallback);
        return true;
    }
}
