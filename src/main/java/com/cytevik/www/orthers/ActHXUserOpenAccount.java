/*
 * Runs an account-opening flow: the user gives a name and ID number, a background request posts
 * them with the stored tokenId, and a success reply is turned into a form POST that loads the next
 * step into the embedded WebView while the input form is hidden. A name saved in default
 * SharedPreferences pre-fills both fields and locks them. When the web page asks for a file,
 * fileChooserCallback keeps the WebView's callback and opens a bottom dialog to take a photo or
 * pick one from the gallery. onActivityResult passes the result through handleImageResult, which
 * shrinks the image, stores it in MediaStore and returns its Uri to the kept callback. Every path
 * must answer that callback, with a Uri or with null through clearFileCallbacks, because WebView
 * offers no new chooser while one is pending.
 */
package com.cytevik.www.orthers;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cytevik.www.R;
import com.cytevik.www.XView.FileChooserChromeClient;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.AppUtils;
import com.cytevik.www.util.DialogUtil;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.ImageUtils;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.main.ActMainFragment;
import com.cytevik.www.main.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActHXUserOpenAccount extends BaseActivity{
    SharedPreferences prefs;
    EditText nameInput;
    EditText idInput;
    WebView webView;
    ImageView submitButton;
    ImageView closeButton;
    LinearLayout contentLayout;
    ImageView backButton;
    /**
     * Shown when submit is pressed; dismissed by validation failures, every branch of
     * onPostExecute, and the WebView page-finished and error callbacks.
     */
    LoadingProgressDialog loadingDialog;


    /**
     * Filled from preferences in initViews; submitAccount works on its own parameters, not on
     * these fields.
     */
    String idNumber = "";
    String fullName = "";

    /**
     * Pending WebView file-chooser answers; onActivityResult checks the array form first, then the
     * single-Uri form.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathsCallback;
    /**
     * Request codes that tell handleImageResult whether a result came from the gallery (1) or the
     * camera (0).
     */
    private int pickRequestCode = 1;
    private int captureRequestCode = 0;

    /**
     * Set by takePhoto before the camera starts, because the camera writes the full image to the
     * EXTRA_OUTPUT file, and handleImageResult reads it back from this path.
     */
    String photoPath = null;



    /**
     * 压缩图片
     */
    private Bitmap compressBitmap(Bitmap bitmap)
    {
        // Encodes once at quality 50; only if that is over 100 KB does the loop re-encode from
        // quality 100, dropping 10 each pass.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
        int options = 100;
        // Integer division means anything under 101 KB passes, e.g. 103000 bytes / 1024 = 100,
        // which is not > 100, so the loop stops.
        while ( os.toByteArray().length / 1024 > 100) {
            os.reset();//重置os即清空os
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, os);//这里压缩options%，把压缩后的数据存放到os中
            options -= 10;
        }
        // Decodes the compressed JPEG bytes into a new Bitmap; the input bitmap is left as it is.
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        return BitmapFactory.decodeStream(is, null, null);
    }

    /**
     * 按480x800采样读取图片后压缩
     */
    private Bitmap decodeSampledBitmap(String pathName){
        BitmapFactory.Options opts = null;
        Bitmap res = null;

        opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so the
        // sample size can be picked before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);

        opts.inJustDecodeBounds = false;
        final int W = 480;
        final int H = 800;
        final int outWidth = opts.outWidth;
        final int outHeight = opts.outHeight;
        int ratio = 1;

        // Landscape images wider than 480 are scaled by width and portrait images taller than 800
        // by height; square images keep ratio 1. Example: 4000x3000 gives 4000/480 = 8.33,
        // truncated to 8; 3000x4000 gives 4000/800 = 5, which the decoder rounds down to the power
        // of two 4.
        if (outWidth > outHeight && outWidth > W) {
            ratio = (int) (opts.outWidth / ((float)W));
        }else if(outWidth < outHeight && outHeight > H){
            ratio = (int) (opts.outHeight / ((float)H));
        }
        opts.inSampleSize = (ratio > 0) ? ratio : 1;
        res = BitmapFactory.decodeFile(pathName, opts);

        // The sampled bitmap is then held to about 100 KB of JPEG by compressBitmap.
        res = compressBitmap(res);
        return res;

    }

    /**
     * 使用系统相机
     */
    private void takePhoto(){
        //启动系统相机
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(takePhotoIntent.resolveActivity(getPackageManager()) != null){
            Uri imageUri = null;
            try {
                // Creates the capture folder if it is missing; handleImageResult deletes the whole
                // folder after each result, so it is often absent here.
                File storageDir = new File(StoragePaths.idCardDir);
                if (!storageDir.exists()) {
                    storageDir.mkdirs();
                }
                // A millisecond timestamp as the file name keeps each capture distinct.
                File photoFile = new File(StoragePaths.idCardDir, System.currentTimeMillis() + ".jpg");
                photoPath = photoFile.getAbsolutePath();
                Log.e("imageUri", "mCurrentPhotoPath= storageDir =" + photoPath);

                imageUri = Uri.fromFile(photoFile);
            } catch (Exception e) {
                e.printStackTrace();

            }
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
            startActivityForResult(takePhotoIntent,captureRequestCode );
        }
    }

    /**
     * 回调图片地址
     */
    public Uri handleImageResult(int requestCode,int resultCode,Intent data){
        Bitmap bitmap = null;
        Uri imageUri = null;
        try {
            // Camera branch: it needs RESULT_OK and the file at photoPath; the sampled image is
            // inserted into MediaStore, and the returned content URI string is parsed into the
            // result.
            if (requestCode == captureRequestCode){
                Log.e("mCurrentPhotoPath", "mCurrentPhotoPath 拍照 ==" + photoPath);

                if (resultCode == RESULT_OK) {
                    File resizeFile = new File(photoPath);
                    if(resizeFile.exists()){
                        bitmap = decodeSampledBitmap(resizeFile.getPath());
                        imageUri =Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap,null,null));
                    }else{
                        ServerClient.showToast(this,"无法获取此文件！");
                    }

                }

            }else if (requestCode == pickRequestCode) {
                // Gallery branch: a "data" extra bitmap is used if present, otherwise the full
                // image is loaded from the returned content Uri.
                if (resultCode == RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        bitmap = (Bitmap) extras.get("data");
                    }
                    if (bitmap == null && data.getData() != null) {
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data.getData());
                    }

                    if (bitmap != null) {
                        // The picked image is compressed through ImageUtils before it is inserted,
                        // so the page receives the stored copy, not the source Uri.
                        imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), ImageUtils.compressBitmap(bitmap), null, null));
                    }else{
                        ServerClient.showToast(this,"无法获取此文件！");
                    }
                    Log.e("mCurrentPhotoPath", "mCurrentPhotoPath 相册选择 ==" + imageUri);
                }
            }
            Log.e("imageUri", "mCurrentPhotoPath==" +
                    photoPath + "   " + imageUri);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            //回收资源
            if (bitmap != null) {
                bitmap.recycle();
            }
            /*清除文件夹中的文件*/
            File f = new File(StoragePaths.idCardDir);
            if (f.exists()) {
                ImageUtils.deleteRecursively(f);
            }

        }
        // Null when the user cancelled, the file or bitmap was missing, the request code was
        // unknown, or an exception was caught.
        return imageUri;
    }

    public void initViews(){
        loadingDialog = new LoadingProgressDialog(this,"正在验证...");
        // The same preferences supply tokenId later in submitAccount.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        nameInput = this.findViewById(R.id.et_user_open_account_name);
        idInput = this.findViewById(R.id.et_iv_user_open_account_idcare);

        webView = this.findViewById(R.id.vb_user_open_account_webview);
        contentLayout = (LinearLayout)this.findViewById(R.id.ll_vb_user_open_account_content);

        this.submitButton = this.findViewById(R.id.iv_user_open_account_submit);
        this.closeButton = this.findViewById(R.id.iv_huaxin_re_wi_bc_close);
        closeButton.setOnClickListener(clickListener);
        this.submitButton.setOnClickListener(clickListener);

        this.backButton = this.findViewById(R.id.iv_user_open_account_back);
        backButton.setOnClickListener(clickListener);

        // JavaScript and DOM storage are turned on for the loaded page; LOAD_NO_CACHE with the app
        // cache off makes every load come from the network.
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setDatabaseEnabled(true);

        // The stored ID number is kept encoded and is passed through XorCodec before it is shown.
        idNumber = XorCodec.decrypt(prefs.getString("idNumber",""));
        fullName = prefs.getString("fullName","");

        // With a saved name, both fields are filled and disabled, so a submit sends the stored
        // values unchanged.
        if( !"".equals(fullName) && fullName!= null){
            this.nameInput.setText(fullName);
            this.idInput.setText(idNumber);

            this.nameInput.clearFocus();
            this.idInput.clearFocus();

            this.nameInput.setEnabled(false);
            this.idInput.setEnabled(false);

        }

    }

    /**
     * Posts the details off the UI thread; onPostExecute then handles the JSON reply on the UI
     * thread, where the views can be touched.
     */
    public void submitAccount(final String fullName, final String idNumber){
        new AsyncTask(){

            @Override
            protected Object doInBackground(Object[] objects) {
                // The two strings come from the array given to execute, in the order name, then ID
                // number.
                String[] infos = (String[])objects;
                final String fullName = infos[0];
                final String idNumber = infos[1];


                // An empty tokenId is sent when none is stored.
                String tokenId = prefs.getString("tokenId","");

                Map<String,Object> params = new HashMap<>();
                params.put("tokenId",tokenId);
                params.put("idtype",1010);
                params.put("appid","APP");
                params.put("idno",idNumber);//证件号码
                params.put("acname",fullName);//姓名
                String requestUrl = "http://203.0.113.10:5050/uc/api?service_name=god.hxOpenAccount";
                return HttpUtils.postJson(getApplication(), requestUrl, params);
            }

            @Override
            protected void onPostExecute(Object result) {
                String response = (String)result;

                // These strings from HttpUtils.postJson are treated as no network, so the user
                // gets a retry message and stays on the form.
                if("network_not_available".equals(response) ||
                        "null".equals(response) || "".equals(response)){
                    loadingDialog.dismiss();
                    ServerClient.showToast(getApplication(),"网络不给力，请稍后再试。");
                }else{
                    try {
                        JSONObject object = new JSONObject(response);
                        String resultCode = object.getString("result");
                        // Only result "000000" goes on; the reply's flFolwMessage object gives the
                        // target URL and the two values that become the POST body.
                        if("000000".equals(resultCode)){
                            object = object.getJSONObject("flFolwMessage");
                            String url = object.getString("requestUrl");
                            String transCode = object.getString("transCode");
                            String messageData = object.getString("messageData");
                            // Builds an application/x-www-form-urlencoded body; each value is
                            // URL-encoded so characters such as & or = in messageData cannot split
                            // the fields.
                            messageData = "RequestData="+ AppUtils.urlEncode(messageData) +"&transCode="+AppUtils.urlEncode(transCode);
                            webView.postUrl(url,messageData.getBytes());
                            // The form is hidden and the WebView shown, so the rest of the flow
                            // happens in the page.
                            contentLayout.setVisibility(View.GONE);
                            webView.setVisibility(View.VISIBLE);

                            webView.setWebChromeClient(new FileChooserChromeClient(fileChooserCallback));
                            webView.setWebViewClient(new WebViewClient(){

                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    loadingDialog.dismiss();

                                    super.onPageFinished(view, url);

                                }


                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    // A start URL containing hxpreNameIdentify.action ends this
                                    // activity and switches the main screen to its home fragment.
                                    String toUrl = URLUtil.guessUrl(url);
                                    Log.e("WebView","url==:"+toUrl);
                                    if(!"".equals(toUrl) && (toUrl.indexOf("hxpreNameIdentify.action") != -1)){
                                        ActHXUserOpenAccount.this.finish();
                                        ActMainFragment.instance.showHomeFragment();
                                    }
                                    // Once any page starts, only the close button stays visible
                                    // and the back button is hidden.
                                    closeButton.setVisibility(View.VISIBLE);
                                    backButton.setVisibility(View.GONE);

                                    super.onPageStarted(view, url, favicon);
                                }



                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    loadingDialog.dismiss();
                                    super.onReceivedError(view, request, error);
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Every link is loaded in this same WebView instead of going
                                    // to an external browser.
                                    view.loadUrl(url);
                                    return true;
                                }
                            });

                        }else{
                            // Any other result code shows the server's resultdesc and closes the
                            // activity.
                            loadingDialog.dismiss();

                            String resultdesc = object.getString("resultdesc");
                            ServerClient.showToast(getApplication(),resultdesc);
                            ActHXUserOpenAccount.this.finish();
                        }

                    } catch (Exception e) {
                        // A reply that is not the expected JSON only closes the dialog; the form
                        // stays so the user can try again.
                        loadingDialog.dismiss();

                        e.printStackTrace();
                    }
                }
                // Runs after every branch, including success, so the dialog is closed as soon as
                // the reply is handled.
                loadingDialog.dismiss();


            }
        }.execute(new String[]{fullName, idNumber});
    }

    public void showPickerDialog(){
        final Dialog dialog = new Dialog(this,R.style.dialog_style);
        View view = LayoutInflater.from(this).inflate(R.layout.user_open_camera,null);
        LinearLayout camera = view.findViewById(R.id.ll_user_open_camera_camera);
        LinearLayout photo = view.findViewById(R.id.ll_user_open_camera_photo);
        Button cacel = view.findViewById(R.id.bt_user_open_cancel);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera needs the CAMERA permission; without it the user is offered the app's
                // system settings page, and the pending callback is answered with null so the page
                // is not left waiting.
                if (ContextCompat.checkSelfPermission(ActHXUserOpenAccount.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }else {
                    Intent localIntent = new Intent();
                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    localIntent.setData(Uri.fromParts("package",
                            "com.cytevik.www", null));
                    DialogUtil.showMyDialogWithIntent("温馨提示", "无相机权限\n请打开设置授予权限", "确 定", localIntent, ActHXUserOpenAccount.this, null);
                    ActHXUserOpenAccount.this.clearFileCallbacks();
                }
                dialog.dismiss();
            }
        });

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gallery picking is gated on WRITE_EXTERNAL_STORAGE, with the same settings
                // prompt and callback clearing when it is missing.
                if (ContextCompat.checkSelfPermission(ActHXUserOpenAccount.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhotoIntent,pickRequestCode);
                }else {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package",
                            "com.cytevik.www", null));
                    DialogUtil.showMyDialogWithIntent("温馨提示", "无相机权限\n是否前往设置授予权限？", "确 定", intent, ActHXUserOpenAccount.this, null);
                    ActHXUserOpenAccount.this.clearFileCallbacks();
                }
                dialog.dismiss();
            }

        });

        cacel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel answers the page with no file.
                ActHXUserOpenAccount.this.clearFileCallbacks();
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        Window win = dialog.getWindow();
        win.setBackgroundDrawableResource(android.R.color.transparent);
        // Outside touches do not close the dialog, but a back-key cancel still runs the listener,
        // so the callback is cleared on that path too.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ActHXUserOpenAccount.this.clearFileCallbacks();
            }
        });
        dialog.show();// 显示自定义对话框
        // 设置大小
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高像素
        // Size and gravity are set after show(): the dialog spans the screen width, wraps its
        // content height and sits at the bottom.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.width = d.getWidth(); // 宽度为屏幕的宽度
        p.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度由内容确定
        p.gravity = Gravity.BOTTOM; // 居底显示
        // 设置生效
        dialog.getWindow().setAttributes(p);
    }

    /**
     * FileChooserChromeClient calls this when the page opens a file input; the callback is kept
     * until onActivityResult or clearFileCallbacks answers it.
     */
    FileChooserChromeClient.FileChooserCallback fileChooserCallback = new FileChooserChromeClient.FileChooserCallback() {
        @Override
        public void onFileChosen(ValueCallback<Uri[]> filePathsCallback) {
            Log.e("WebView","showFileChooserCallBack");
            ActHXUserOpenAccount.this.filePathsCallback = filePathsCallback;
            ActHXUserOpenAccount.this.showPickerDialog();
        }
    };

    /**
     * Answers any pending chooser with null and drops the reference, so the page can open the
     * chooser again.
     */
    public void clearFileCallbacks(){
        if(filePathCallback != null){
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if(filePathsCallback != null){
            filePathsCallback.onReceiveValue(null);
            filePathsCallback = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Result","onActivityResult==: " + requestCode +" | "
                + resultCode + " | " + data);

        // A result that arrives with no pending chooser returns at once, before super is called.
        if(filePathCallback == null && filePathsCallback == null){
            return ;
        }
        // The array callback receives null or a one-element array with the stored image; it is
        // cleared afterwards so it is answered only once.
        if(filePathsCallback != null) {
            Uri imageUri = handleImageResult(requestCode, resultCode, data);
            if(imageUri == null){
                filePathsCallback.onReceiveValue(null);
            }else{
                filePathsCallback.onReceiveValue (new Uri[]{imageUri});
            }
            filePathsCallback = null;

        }else if(filePathCallback!= null){
            Uri imageUri = handleImageResult(requestCode, resultCode, data);
            filePathCallback.onReceiveValue(imageUri);
            filePathCallback = null;
        }
        super.onActivityResult(  requestCode,   resultCode,  data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_open_account);
        initViews();
    }

    @Override
    protected void onDestroy() {
        Log.e("onDestroy","onDestroy");
        super.onDestroy();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.iv_user_open_account_submit :
                    // The dialog is shown before validation, so each early return must dismiss it.
                    loadingDialog.show();
                    final String fullNameStr = nameInput.getText().toString();
                    final String idNumberStr = idInput.getText().toString();
                    if("".equals(fullNameStr)){
                        ServerClient.showToast(getApplication(),"请输入您的姓名！");
                        loadingDialog.dismiss();
                        return ;
                    }
                    if("".equals(idNumberStr)){
                        ServerClient.showToast(getApplication(),"请输入您的身份证号码！");
                        loadingDialog.dismiss();
                        return ;
                    }
                    // Runs only when both fields are non-empty; no format check is done here.
                    submitAccount(fullNameStr,idNumberStr);
                    break;
                // Close and back both just finish the activity.
                case R.id.iv_huaxin_re_wi_bc_close :
                    ActHXUserOpenAccount.this.finish();
                    break;
                case R.id.iv_user_open_account_back :
                    ActHXUserOpenAccount.this.finish();
                    break;
                default: break;
            }
        }
    };


}
