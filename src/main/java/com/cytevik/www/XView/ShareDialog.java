/*
 * Bottom sheet of share targets built on ShareSDK. The constructor only stores the title, links,
 * text and image URL. The view is built in onCreate, so window setup and button wiring happen when
 * the dialog is first shown. Each target button checks that the matching client app is installed,
 * then either fills a Platform.ShareParams and hands it to that platform with the shared
 * platformListener, or shows a toast. In both cases the dialog then closes, and results come back
 * through platformListener as toasts.
 */
package com.cytevik.www.XView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.cytevik.www.R;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.ServerClient;

import java.util.HashMap;

public class ShareDialog extends Dialog {
    private Context context;

    /**
     * Arguments are stored as given. A null argument replaces its empty-string default, because
     * field initialisers run before this body.
     */
    public ShareDialog(Context context, String title, String titleUrl, String text, String siteUrl, String imageUrl) {
        super(context, R.style.my_asset_editText_dialog_style);
        this.context = context;
        this.title = title;
        this.titleUrl = titleUrl;
        this.text = text;
        this.siteUrl = siteUrl;
        this.imageUrl = imageUrl;
    }

    private String title = "";
    private String titleUrl = "";
    private String imageUrl = "";
    private String siteUrl = "";
    /**
     * Fixed site name sent to every platform; no constructor argument sets it.
     */
    private String siteName = "示例站点";
    private String text = "";
    private String shareExtra = "";
    private Bitmap imageData = null;

    int shareStatus = 0;
    LinearLayout contentLayout;


    private void initView() {
        // The inflater comes from the context passed to the constructor, not from the dialog's own
        // getContext().
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every button id looked up below must exist in this layout, or setOnClickListener is
        // called on null and throws.
        contentLayout = (LinearLayout) inflater.inflate(R.layout.share_dilog_window, null);
        contentLayout.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog.this.dismiss();
            }
        });
        // QQ and QZone both check for the QQ client package. On every outcome the dialog is
        // dismissed right after the share call or the toast.
        contentLayout.findViewById(R.id.qqfrend_share_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isPackageInstalled(context,"com.tencent.mobileqq")) {
                    shareToQQ();
                }else{
                  ServerClient.showToast(context,"没有安装QQ客户端");
                }
                ShareDialog.this.dismiss();
            }
        });
        contentLayout.findViewById(R.id.qzone_share_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isPackageInstalled(context,"com.tencent.mobileqq")) {
                    shareToQZone();
                    }else{
                    ServerClient.showToast(context,"没有安装QQ客户端");
                }
                ShareDialog.this.dismiss();
            }
        });
        // The chat, Moments and Favorites targets all check for the same WeChat package.
        contentLayout.findViewById(R.id.wechat_share_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isPackageInstalled(context,"com.tencent.mm")) {
                    shareToWechat();
                }else{
                    ServerClient.showToast(context,"没有安装微信客户端");
                 }
                ShareDialog.this.dismiss();
            }
        });
        contentLayout.findViewById(R.id.wechat_moment_share_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppUtils.isPackageInstalled(context,"com.tencent.mm")) {
                    shareToWechatMoments();
                }else{
                    ServerClient.showToast(context,"没有安装微信客户端");
                }
                ShareDialog.this.dismiss();
            }
        });
        contentLayout.findViewById(R.id.wechat_favorite_share_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isPackageInstalled(context,"com.tencent.mm")) {
                    shareToWechatFavorite();
                }else{
                    ServerClient.showToast(context,"没有安装微信客户端");
                }
                ShareDialog.this.dismiss();
            }
        });

        // Weibo is checked by its own client package.
        contentLayout.findViewById(R.id.sina_share_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isPackageInstalled(context,"com.sina.weibo")) {
                    shareToSina();
                }else{
                    ServerClient.showToast(context,"没有安装新浪微博客户端");
                }
                ShareDialog.this.dismiss();
            }
        });

        // The window is anchored to the bottom with the same animation style as DateSelectDialog,
        // and the decor padding is cleared so the sheet can reach the screen edges.
        Window window = ShareDialog.this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimationForTakePhoto);
        window.getDecorView().setPadding(0, 0, 0, 0);

        // Gravity is set both on the window and in the attributes. onWindowAttributesChanged then
        // pushes the edited attributes, full width and content height, to the window.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度尽可能大
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度自适应
        lp.gravity = Gravity.BOTTOM;

        ShareDialog.this.onWindowAttributesChanged(lp);
        // Taps outside do not close the sheet. The cancel button, a target button or the back key
        // do.
        setCanceledOnTouchOutside(false);
        setContentView(contentLayout);
    }

    /**
     * One listener serves all platforms. Each share method attaches it before calling share, so
     * whichever platform is used, the outcome ends in one of three toasts.
     */
    PlatformActionListener platformListener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
            Log.e("platform", "platform==: " + plat.getName());
            ServerClient.showToast(context,"分享成功了");
        }

        @Override
        public void onError(Platform plat, int action, Throwable t) {
            ServerClient.showToast(context,"分享失败了");
        }

        @Override
        public void onCancel(Platform plat, int action) {
            Log.e("platform", "platform==: " + plat.getName());
            ServerClient.showToast(context,"分享取消了");

        }
    };

    /**
     * Each share method builds a fresh ShareParams with the same title, links, text and site
     * fields. They differ in the platform, the share type value and the image fields.
     */
    private void shareToQZone() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setTitleUrl(titleUrl); // 标题的超链接
        params.setText(text);
        params.setSite(siteName);
        params.setSiteUrl(siteUrl);
        params.setShareType(1);

        // QZone also receives imageData, unlike the WeChat and Weibo paths.
        params.setImageData(imageData);

        cn.sharesdk.framework.Platform qzone = ShareSDK.getPlatform(QZone.NAME);
        qzone.setPlatformActionListener(platformListener);
        qzone.share(params);
    }

    private void shareToWechat() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setTitleUrl(titleUrl); // 标题的超链接
        params.setText(text);
        params.setSite(siteName);
        params.setSiteUrl(siteUrl);
        params.setShareType(1);
        // ShareDialog looks up the platform object by its NAME constant, and the same fields serve
        // chat, Moments and Favorites.
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setPlatformActionListener(platformListener);
        wechat.share(params);

        Log.e("share", "wechat share");
    }

    private void shareToWechatMoments() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setTitleUrl(titleUrl); // 标题的超链接
        params.setText(text);
        params.setSite(siteName);
        params.setSiteUrl(siteUrl);
        params.setShareType(1);
        Platform wechat = ShareSDK.getPlatform(WechatMoments.NAME);
        wechat.setPlatformActionListener(platformListener);
        wechat.share(params);

        Log.e("share", "wechat moments share");
    }

    private void shareToSina() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setTitleUrl(titleUrl); // 标题的超链接
        params.setText(text);
        params.setSite(siteName);
        params.setSiteUrl(siteUrl);
        params.setShareType(1);
        Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
        sina.setPlatformActionListener(platformListener);
        sina.share(params);
    }


    /**
     * QQ is the only path that sends imageUrl, and it uses a different share type value from the
     * others along with the imageData bitmap.
     */
    public void shareToQQ() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setTitleUrl(titleUrl); // 标题的超链接
        params.setText(text);
        params.setSite(siteName);
        params.setSiteUrl(siteUrl);
        params.setImageUrl(imageUrl);
        params.setShareType(2);
        Log.e("shareSDK","SHARE_BITMAP ="+imageData);
        params.setImageData(imageData);
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.setPlatformActionListener(platformListener);
        qq.share(params);
    }

    /**
     * Same fields as shareToWechat, but sent to the WeChat Favorites platform.
     */
    public void shareToWechatFavorite() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setTitleUrl(titleUrl); // 标题的超链接
        params.setText(text);
        params.setSite(siteName);
        params.setSiteUrl(siteUrl);
        params.setShareType(1);

        Platform wechat = ShareSDK.getPlatform(WechatFavorite.NAME);
        wechat.setPlatformActionListener(platformListener);
        wechat.share(params);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

}
