/*
 * Non-cancelable loading dialog showing a message next to an image that starts spinning when
 * show() is called. The constructor stores the message and context and creates the inflater before
 * building the view, so initView depends on those three fields being set first.
 */
package com.cytevik.www.XView;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.R;

public class LoadingProgressDialog extends Dialog {
    ImageView loadingImage = null;
    TextView loadingText = null;
    LayoutInflater inflater = null;

    Animation rotateAnimation;
    Context context;

    /**
     * This default is applied before the constructor body runs, so the constructor's message
     * replaces it.
     */
    String message = "";

    public LoadingProgressDialog(Context context, String message) {
        super(context, R.style.loading_progress_dialog_style);
        this.message = message;
        this.context = context;
        inflater = LayoutInflater.from(context);
        initView();
    }


    public void initView() {
        View view = inflater.inflate(R.layout.loading_progress_dialog, null);
        loadingImage = (ImageView) view.findViewById(R.id.loading_progree_dialog_img);
        loadingText = (TextView) view.findViewById(R.id.loading_progree_dialog_text);
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_progress_dialog_anim);
        loadingText.setText(message);
        setCancelable(false);
        // The content fills the dialog window, whose size comes from the dialog style.
        setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    public void show() {
        // The animation restarts on every show, before the window appears.
        loadingImage.startAnimation(rotateAnimation);
        super.show();
    }
}
