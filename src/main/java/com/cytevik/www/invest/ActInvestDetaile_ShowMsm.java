/*
 * Fetches the picture records for one bid from the server and shows them as a thumbnail grid, with
 * a gallery overlay for browsing the large versions. onCreate reads the bid id from the intent
 * extras, builds two image-loading option sets, wires the views through initViews and then calls
 * loadData. Both adapters read the same picList, which loadData's task fills on the UI thread in
 * onPostExecute before notifying both adapters. The overlay's visibility is the shared state: a
 * grid tap shows it at the tapped position, a gallery tap or the back key hides it, and the arrow
 * buttons step the gallery selection within picList's bounds.
 */
package com.cytevik.www.invest;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：投资详情标的资料展示页面
 */
public class ActInvestDetaile_ShowMsm extends BaseActivity {
    /**
     * Set from the "bidid" extra in onCreate; getExtras() is dereferenced there, so the starting
     * intent must carry extras.
     */
    String bidId = ""; // 标id
    GridView gridView; // 图片展示
    Gallery gallery; // 图片放大展示
    GalleryAdapter galleryAdapter;
    ImageView backButton, leftButton, rightButton;
    FrameLayout overlayLayout;
    /**
     * Written only by the arrow handlers, which each re-read it from the gallery's selection
     * first.
     */
    int currentPosition = 0;
    /**
     * Each entry holds the keys picid, viewurl and picname; GalleryAdapter keeps this same list
     * reference rather than its own list.
     */
    List<Map<String, String>> picList; // 图片路径list;

    DisplayImageOptions thumbOptions, galleryOptions;
    ImageLoader imageLoader;

    TextView noDataText;
    LoadingProgressDialog loadingDialog = null;

    @Override
    public void finish() {
        // System.gc() is only a hint to the runtime, issued just before the activity finishes.
        System.gc();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_invest_detaile_showmsm);
        loadingDialog = new LoadingProgressDialog(ActInvestDetaile_ShowMsm.this, "正在加载....");

        bidId = this.getIntent().getExtras().getString("bidid");

        // Created before initViews because GalleryAdapter captures this reference; the trailing
        // braces make an anonymous ArrayList subclass.
        picList = new ArrayList<Map<String, String>>() {
        };

        Log.e("gallery", "bidid==:" + bidId);

        imageLoader = ImageLoader.getInstance();

        // Thumbnails show the logo while loading, for an empty URI and on failure; RGB_565 uses 2
        // bytes per pixel instead of 4.
        thumbOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.forture_logo)
                .showImageForEmptyUri(R.mipmap.forture_logo).showImageOnFail(R.mipmap.forture_logo).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Unlike thumbOptions, no loading image is set, so a large picture stays blank until it
        // arrives; an empty URI or a failure still shows the logo.
        galleryOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.forture_logo).showImageOnFail(R.mipmap.forture_logo).cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // initViews must attach both adapters before loadData's result notifies them.
        initViews();

        loadData(bidId);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;
        // Only the back key's ACTION_DOWN is handled here; returning true keeps the framework from
        // also handling that press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 大图未显示时退出页面，否则关闭大图
            if (View.GONE == overlayLayout.getVisibility()) {
                ActInvestDetaile_ShowMsm.this.finish();
            } else {
                overlayLayout.setVisibility(View.GONE);
            }
            returnValue = true;
        } else  //其他的事件就让父类处理
        {
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_invest_detail_showmsm_back:
                    ActInvestDetaile_ShowMsm.this.finish();
                    break;
                case R.id.iv_invest_detail_showmsm_left:
                    // Re-reading the selection picks up swipes made directly on the gallery; for
                    // example selection 2 moves to 1, while selection 0 shows the toast.
                    currentPosition = gallery.getSelectedItemPosition();
                    if (currentPosition >= 1) {
                        currentPosition--;
                        gallery.setSelection(currentPosition);
                    } else {
                        ServerClient.showToast(
                                ActInvestDetaile_ShowMsm.this.getApplication(), "已是第一张!");
                    }
                    break;
                case R.id.iv_invest_detail_showmsm_right:
                    currentPosition = gallery.getSelectedItemPosition();

                    // With 3 pictures, selection 1 moves to 2; selection 2 equals size - 1, so the
                    // toast is shown instead.
                    if (currentPosition < picList.size() - 1) {
                        currentPosition++;
                        gallery.setSelection(currentPosition);
                    } else {
                        ServerClient.showToast(
                                ActInvestDetaile_ShowMsm.this.getApplication(), "已是最后一张!");
                    }
                    break;

                default:
                    break;
            }
        }
    };


    public void initViews() {

        backButton = (ImageView) findViewById(R.id.iv_invest_detail_showmsm_back);
        leftButton = (ImageView) findViewById(R.id.iv_invest_detail_showmsm_left);
        rightButton = (ImageView) findViewById(R.id.iv_invest_detail_showmsm_right);
        noDataText = (TextView) findViewById(R.id.tv_act_invest_detaile_showmsm_no_data);

        overlayLayout = (FrameLayout) findViewById(R.id.fl_invest_detail_showmsm);

        gallery = (Gallery) findViewById(R.id.ga_invest_detail_showmsm_gallery);
        gridView = (GridView) findViewById(R.id.gv_invest_detail_showmsm_grdview);

        galleryAdapter = new GalleryAdapter(ActInvestDetaile_ShowMsm.this, picList);
        gallery.setAdapter(galleryAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tapping a large picture closes the overlay and returns to the grid.
                overlayLayout.setVisibility(View.GONE);
            }
        });
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                overlayLayout.setVisibility(View.VISIBLE);
                // The overlay's background drawable is dereferenced here; an alpha of 90 out of
                // 255 leaves it about 35% opaque.
                overlayLayout.getBackground().setAlpha(90);
                // Grid and gallery share picList and its indexes, so the tapped grid position
                // selects the same picture.
                gallery.setSelection(position);
            }
        });

        backButton.setOnClickListener(buttonListener);
        leftButton.setOnClickListener(buttonListener);
        rightButton.setOnClickListener(buttonListener);
    }

    public void loadData(final String bidId) {
        // Dismissed in onPostExecute before any branch, so it closes on success and on every error
        // path.
        loadingDialog.show();
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                // params[0] is the bidId handed to execute; the request sends "bid=<id>" to the
                // common/biaoaboutdata endpoint.
                String bid = "bid=" + params[0];
                String server_url = "common/biaoaboutdata";
                return ServerClient.requestServer(ActInvestDetaile_ShowMsm.this,
                        server_url, bid);
            }

            @Override
            protected void onPostExecute(Object result) {
                loadingDialog.dismiss();
                // The request result is cast to a String; the three sentinel values checked next
                // mean no usable response and show the no-data text.
                String strResult = (String) result;

                if ("network_not_available".equals(strResult) || "null".equals(strResult) || "".equals(strResult)) {
                    ServerClient.showToast(ActInvestDetaile_ShowMsm.this.getApplication(),
                            "网络不可用，请稍后再试");
                    noDataText.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    return;
                }
                try {
                    // Expects an object holding a "list" array; malformed JSON or a missing key
                    // throws and lands in the catch below.
                    JSONObject jsonObject = new JSONObject(strResult);
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    if (jsonArray.length() == 0) {
                        noDataText.setVisibility(View.VISIBLE);
                        gridView.setVisibility(View.GONE);
                        return;
                    } else {
                        gridView.setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        // Appends a 1-based index to the name: picname "contract" at index 0
                        // becomes "contract-1".
                        String picName = new StringBuilder(json.getString("picname")).append("-")
                                .append(i + 1).toString();

                        String picId = json.getString("picid");
                        // Appends "&c=1" directly, so viewurl is used as a URL that already
                        // carries a query string.
                        String viewUrl = new StringBuilder(json.getString("viewurl")).append("&c=1")
                                .toString();

                        Map<String, String> map = new HashMap<String, String>() {
                        }
                                ;
                        map.put("picid", picId);
                        map.put("viewurl", viewUrl);
                        map.put("picname", picName);
                        // Entries are added to the existing list; the adapters only show them
                        // after the notify calls below.
                        picList.add(map);
                    }

                    // Both adapters read picList, so each must be notified for its view to
                    // refresh.
                    gridAdapter.notifyDataSetChanged();
                    galleryAdapter.notifyDataSetChanged();
                    noDataText.setVisibility(View.GONE);

                } catch (Exception e) {
                    ServerClient.showToast(ActInvestDetaile_ShowMsm.this.getApplication(),
                            "网络不可用，请稍后再试");
                    noDataText.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                }
                super.onPostExecute(result);

            }
        }.execute(new String[]{bidId});
    }

    //用于展示图片
    BaseAdapter gridAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Reads picList directly, so the count reflects new entries once notifyDataSetChanged
            // is called.
            return picList.size();
        }

        @Override
        public Object getItem(int position) {
            return picList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is passed in; a recycled cell gets its image and
            // text replaced below.
            if (convertView == null) {
                convertView = LayoutInflater.from(ActInvestDetaile_ShowMsm.this)
                        .inflate(
                                R.layout.act_bid_details_relative_data_item,
                                null);
            }
            ImageView image;

            image = (ImageView) convertView.findViewById(R.id.iv_showmsm_img);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_showmsm_text);

            // Loads the thumbnail with thumbOptions, caching in memory and on disk, into this
            // cell's image view.
            imageLoader.displayImage(picList.get(position).get("viewurl").toString(), image, thumbOptions);
            textView.setText(picList.get(position).get("picname"));

            return convertView;
        }
    };

    //Gallery 显示大图
    class GalleryAdapter extends BaseAdapter {
        /**
         * context is used to build each ImageView; images is the same list as picList, so
         * loadData's additions appear here after notify.
         */
        private Context context;
        private List<Map<String, String>> images;

        public GalleryAdapter(Context context, List<Map<String, String>> images) {
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Ignores the recycled view and builds a new ImageView on each call.
            ImageView bigImage = new ImageView(context);

            imageLoader.displayImage(images.get(position).get("viewurl").toString(),
                    bigImage, galleryOptions);

            // Sizes each item to the gallery's measured size so one picture fills the overlay;
            // before the gallery has been measured both values are 0.
            float width = gallery.getMeasuredWidth();
            float height = gallery.getMeasuredHeight();

            bigImage.setLayoutParams(new Gallery.LayoutParams(
                    (int) width, (int) height));
            return bigImage;
        }
    }
}
