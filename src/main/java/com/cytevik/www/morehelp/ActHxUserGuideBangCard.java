/*
 * Walks the user through the card-binding steps as a swipeable gallery of four images, with a
 * caption for each step. initViews fills the gallery through the inner adapter. The gallery's
 * selection listener is the one place that refreshes the arrows, the step counter and the caption.
 * Arrow taps only move the gallery's selection and let the listener redraw, so swiping and tapping
 * stay in step.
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
 * 说明:华兴绑卡流程图
 */

public class ActHxUserGuideBangCard extends BaseActivity {
    ImageView backButton, leftArrow, rightArrow;
    TextView titleView, totalView, numberView, descView;
    Gallery gallery;
    int count = 0, position = 0;
    int[] imageIds;

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_back);
        titleView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_title);
        leftArrow = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_left);
        rightArrow = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_right);
        // The first page is shown first, so there is nothing to go back to yet. After this, the
        // selection listener controls visibility.
        leftArrow.setVisibility(View.GONE); // 默认隐藏
        totalView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_total);
        numberView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_nunber);
        descView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_desc);
        gallery = (Gallery) findViewById(R.id.gv_act_hx_user_guide_opene_gallery);
        imageIds = new int[]{R.mipmap.act_hx_user_guide_bang_card_01,
                R.mipmap.act_hx_user_guide_bang_card_02,
                R.mipmap.act_hx_user_guide_bang_card_03,
                R.mipmap.act_hx_user_guide_bang_card_04};
        titleView.setText("绑卡激活");
        
        // Both arrow checks compare against count - 1, so count must hold the array length before
        // any selection arrives. With four images, the last index is 3.
        count = imageIds.length;
        totalView.setText("1 / " + count);

        BangCardImageAdapter adapter = new BangCardImageAdapter(this,
                imageIds);
        gallery.setAdapter(adapter);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Here position is the callback's parameter, which hides the activity's field of
                // the same name. Swipes therefore never update that field. With a single image
                // both arrows would hide, because 0 would be both the first and the last index.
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

                // position + 1 is added as ints before the string join. Index 2 gives "3" here and
                // "3 / 4" below.
                numberView.setText(position + 1 + "");
                totalView.setText(position + 1 + " / " + count);
                // Steps are matched by their 1-based number. An index with no case leaves the
                // previous caption in place.
                switch (position + 1) {
                    case 1:
                        descView.setText("成功开通华兴银行电子账户后，点击“下一步”；");
                        break;
                    case 2:
                        descView.setText("自动跳转至华兴银行界面，如没有办理过华兴卡建议选择“支付公司”，填写他行卡账户进行绑定，填写相关信息，点击确认；");
                        break;
                    case 3:
                        descView.setText("如选择本行卡信息验证绑定，填写相关信息，勾选协议，点击“确定”即可；");
                        break;
                    case 4:
                        descView.setText("绑卡成功。");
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
    
    class BangCardImageAdapter extends BaseAdapter {

        private int[] imageIds;
        private Context context;

        public BangCardImageAdapter(Context c, int[] bIds) {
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
         * Builds a new ImageView on every call and ignores convertView. It sizes the view to the
         * gallery's measured width and height so one page fills the gallery. CENTER draws the
         * image at its own size, centered, without scaling.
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
                    // Reads the gallery's actual selection instead of the field, because swipes
                    // change the selection without touching the field. From index 1 this selects
                    // 0, and the listener then hides the left arrow. Index 0 stays put.
                    position = gallery.getSelectedItemPosition();
                    if (position >= 1) {
                        position = position - 1;
                        gallery.setSelection(position);
                    }
                    break;
                // 下一张
                case R.id.iv_act_hx_user_guide_opene_right:
                    // With count 4, index 2 moves to 3 and the listener hides the right arrow,
                    // while index 3 stays put. If nothing is selected the gallery reports -1,
                    // which passes this guard and selects index 0.
                    position = gallery.getSelectedItemPosition();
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
        setContentView(R.layout.act_hx_user_guide_open_ehx);
        initViews();
    }
}
