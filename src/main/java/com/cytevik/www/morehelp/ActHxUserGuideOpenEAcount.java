/*
 * Walks the user through opening the electronic account, as a gallery of seven step images with
 * captions. initViews loads the drawable list into the inner adapter and seeds the counter as "1 /
 * 7". The gallery's selection callback is the single place that sets arrow visibility, the step
 * number, the total and the caption for each page. The back and arrow taps share one click
 * listener, and the arrows only change the selection, which leads back into that callback.
 */
package com.cytevik.www.morehelp;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

/**
 * 说明:华兴银行开通E账户流程
 */

public class ActHxUserGuideOpenEAcount extends BaseActivity {
    ImageView backButton, leftArrow, rightArrow;
    TextView titleView, totalView, nunberView, descView;
    Gallery gallery;
    int count = 0, position = 0;
    int[] imageIds;

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_back);
        titleView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_title);
        leftArrow = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_left);
        rightArrow = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_right);
        // No earlier page exists on the first image. The selection listener takes over this arrow
        // afterwards.
        leftArrow.setVisibility(View.GONE); // 默认隐藏
        totalView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_total);
        nunberView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_nunber);
        descView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_desc);
        gallery = (Gallery) findViewById(R.id.gv_act_hx_user_guide_opene_gallery);
        imageIds = new int[]{R.mipmap.act_hx_user_guide_opene_01,
                R.mipmap.act_hx_user_guide_opene_02,
                R.mipmap.act_hx_user_guide_opene_03,
                R.mipmap.act_hx_user_guide_opene_04,
                R.mipmap.act_hx_user_guide_opene_05,
                R.mipmap.act_hx_user_guide_opene_06,
                R.mipmap.act_hx_user_guide_opene_07};
        titleView.setText("开通E账户");
        
        // Both the arrow checks and the counter text read this value; with seven images the last
        // valid index is 6.
        count = imageIds.length;
        totalView.setText("1 / " + count);

        OpenEAccountImageAdapter openEHXAdapter = new OpenEAccountImageAdapter(this,
                imageIds);
        gallery.setAdapter(openEHXAdapter);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The parameter named position hides the activity field here, and swipes leave
                // that field unchanged. On index 6 only the left arrow stays visible, and on index
                // 0 only the right one.
                if (position == 0) {
                    leftArrow.setVisibility(View.GONE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                }
                if (position == count - 1) {
                    rightArrow.setVisibility(View.GONE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                }

                // The int sum is done before the string join. Index 4 gives "5" and "5 / 7".
                nunberView.setText(position + 1 + "");
                totalView.setText(position + 1 + " / " + count);
                // The captions follow the image order, one case per image numbered from 1. Any
                // index without a case keeps the previous caption.
                switch (position + 1) {
                    case 1:
                        descView.setText("用户登录示例宝APP进入个人中心，点击“开通E账户”；");
                        break;
                    case 2:
                        descView.setText("输入个人信息，进入下一步；");
                        break;
                    case 3:
                        descView.setText("跳转至广东华兴银行界面，输入验证码，勾选协议，点击“下一步”；");
                        break;
                    case 4:
                        descView.setText("按照页面要求上传身份证正反面照；");
                        break;
                    case 5:
                        descView.setText("确认身份信息无误，点击“确认”；");
                        break;
                    case 6:
                        descView.setText("设置交易密码，获取并输入短信验证码，勾选风险提示，点击“确认”；");
                        break;
                    case 7:
                        descView.setText("开户成功。");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        backButton.setOnClickListener(clickListener);
        leftArrow.setOnClickListener(clickListener);
        rightArrow.setOnClickListener(clickListener);
    }

    /**
     * Gives the gallery one page per drawable id in the array passed to its constructor. getItem
     * returns the boxed id and getItemId returns the index.
     */
    class OpenEAccountImageAdapter extends BaseAdapter {

        private int[] imageIds;
        private Context context;

        public OpenEAccountImageAdapter(Context c, int[] bIds) {
            context = c;
            imageIds = bIds;

        }

        public int getCount() {
            return imageIds.length;
        }

        public Object getItem(int position) {
            return imageIds[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new ImageView is made for each request, with convertView left unused. It is sized to
         * the gallery's measured width and height so each step fills the frame, and CENTER shows
         * the image unscaled in the middle.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(imageIds[position]);
            float widthF = gallery.getMeasuredWidth();
            float heightF = gallery.getMeasuredHeight();
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    (int) widthF, (int) heightF));
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            return imageView;
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // 返回
                case R.id.iv_act_hx_user_guide_opene_back:
                    finish();
                    break;
                // 上一张
                case R.id.iv_act_hx_user_guide_opene_left:
                    // The gallery's own selection is the source of truth, because swipes never
                    // write this field. From index 1 this moves to 0, and the listener then hides
                    // the left arrow. At 0 the tap does nothing.
                    position = gallery.getSelectedItemPosition();
                    if (position >= 1) {
                        position = position - 1;
                        gallery.setSelection(position);
                    }
                    break;
                // 下一张
                case R.id.iv_act_hx_user_guide_opene_right:
                    position = gallery.getSelectedItemPosition();
                    // From index 5 of 7 this moves to 6, and the listener hides the right arrow.
                    // At 6 nothing changes. A reported -1, meaning nothing selected, passes the
                    // guard and selects index 0.
                    if (position < count - 1) {
                        position = position + 1;
                        gallery.setSelection(position);
                    }
                    break;
                default:
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout is the one used by the card and invest guides too. initViews relies on it
        // holding all the shared ids.
        setContentView(R.layout.act_hx_user_guide_open_ehx);
        initViews();
    }
}
