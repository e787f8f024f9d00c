// Stand-in for the ShareSDK library, which no registry here serves: a share target. share() hands the title, text
// and link to Android's own share sheet (ACTION_SEND, text/plain, in a chooser) and tells the listener the outcome:
// onComplete once the sheet is started, onError with the exception when it cannot be.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.mob.MobApplication;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        try {
            Context context = MobApplication.getContext();
            if (context == null) {
                throw new IllegalStateException("no application context");
            }
            String url = params.titleUrl != null && params.titleUrl.length() > 0 ? params.titleUrl : params.siteUrl;
            String text = params.text != null ? params.text : "";
            if (url != null && url.length() > 0 && !text.contains(url)) {
                text = text.length() > 0 ? text + " " + url : url;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            if (params.title != null) {
                send.putExtra(Intent.EXTRA_SUBJECT, params.title);
            }
            send.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooser = Intent.createChooser(send, params.title);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(this, ACTION_SHARE, e);
            }
            return;
        }
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public static class ShareParams {
        String title;
        String titleUrl;
        String text;
        String site;
        String siteUrl;
        String imageUrl;
        Bitmap imageData;
        int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }
}
