/*
 * Download progress dialog. The constructor builds the view once, starting at zero progress, "0.0
 * M" and "0%", and the setters later update the bar and the two labels. The texts are shown as
 * given, so callers format the size and percentage themselves.
 */
package com.cytevik.www.XView;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytevik.www.R;

public class DownloadProgressDialog extends Dialog {
    public DownloadProgressDialog(Context context) {
        super(context, R.style.download_dialog_style);
        initView(context);
    }

    /**
     * These null initialisers run right after super() and before the constructor body, so they do
     * not undo what initView assigns.
     */
    ProgressBar progressBar = null;
    TextView sizeText = null;
    TextView progressText = null;

    /**
     * The value is read against the ProgressBar's maximum.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);

    }

    public void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.download_apk_dialog, null);
        progressBar = (ProgressBar) view.findViewById(R.id.download_pb_progressBar);
        sizeText = (TextView) view.findViewById(R.id.tv_size);
        progressText = (TextView) view.findViewById(R.id.tv_progress);
        progressBar.setProgress(0);
        sizeText.setText("0.0 M");
        progressText.setText("0%");
        setContentView(view);
        // Taps outside do not close the dialog, but the back key is not blocked here.
        setCanceledOnTouchOutside(false);
    }

    public void setSizeText(String s) {
        sizeText.setText(s);
    }

    public void setProgressText(String s) {
        progressText.setText(s);
    }


}
