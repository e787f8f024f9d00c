/*
 * Shows the investing steps as a four-image gallery with a numbered caption for each step.
 * initViews builds the adapter over a fixed array of drawable ids and wires the listeners. From
 * then on, every change of page, whether by swipe or by arrow tap, goes through the gallery's
 * selection callback. That callback shows or hides each arrow and rewrites the counter and
 * caption, using count as the page total.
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
 * 说明:华兴银行用户指引
 */

public class ActHxUserGuideInvest extends BaseActivity {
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
        // The first page opens with no earlier page to go to. The selection listener decides
        // visibility for every later page.
        leftArrow.setVisibility(View.GONE); // 默认隐藏
        totalView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_total);
        numberView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_nunber);
        descView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_desc);
        gallery = (Gallery) findViewById(R.id.gv_act_hx_user_guide_opene_gallery);
        imageIds = new int[]{R.mipmap.act_hx_user_guide_invest_01,
                R.mipmap.act_hx_user_guide_invest_02,
                R.mipmap.act_hx_user_guide_invest_03,
                R.mipmap.act_hx_user_guide_invest_04};
        titleView.setText("投资");
        
        // The arrow bounds and the "n / count" text both depend on this value, here 4.
        count = imageIds.length;
        totalView.setText("1 / " + count);

        InvestImageAdapter adapter = new InvestImageAdapter(this,
                imageIds);
        gallery.setAdapter(adapter);

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // This position is the listener's parameter, not the activity field. Index 0 hides
                // the left arrow and index count - 1 hides the right one, so on page 4 only the
                // left arrow shows.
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

                // Because the sum is done before the join, index 0 yields "1" and "1 / 4".
                numberView.setText(position + 1 + "");
                totalView.setText(position + 1 + " / " + count);
                // There is one case per image. If more images were added without a case, their
                // pages would keep the last caption shown.
                switch (position + 1) {
                    case 1:
                        descView.setText("登录示例宝APP，进入“投资”界面，选定“存管项目”；");
                        break;
                    case 2:
                        descView.setText("输入投资金额，勾选《借款协议》，点击“立即投标”；");
                        break;
                    case 3:
                        descView.setText("自动跳转至华兴银行界面，输入交易密码，勾选风险提示，点击“确定投标”；");
                        break;
                    case 4:
                        descView.setText("投资成功。");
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
     * Returns ids by index, and item ids equal the index. It shares the activity's gallery so each
     * page can match its size.
     */
    class InvestImageAdapter extends BaseAdapter {

        private int[] imageIds;
        private Context context;

        public InvestImageAdapter(Context c, int[] bIds) {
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
         * Each call creates a fresh ImageView as large as the gallery is currently measured, so
         * pages do not overlap while sliding. CENTER keeps the image unscaled.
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
                    // The current selection is read from the gallery on every tap, because swiping
                    // never updates this field. setSelection then makes the gallery call the
                    // selection listener, which refreshes the labels.
                    position = gallery.getSelectedItemPosition();
                    if (position >= 1) {
                        position = position - 1;
                        gallery.setSelection(position);
                    }
                    break;
                // 下一张
                case R.id.iv_act_hx_user_guide_opene_right:
                    position = gallery.getSelectedItemPosition();
                    // From index 3 of 4 nothing happens. From 1 the gallery moves to 2. A reported
                    // -1, meaning no selection, moves to 0.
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
        // This layout is shared with the other step guides, so it must contain every id looked up
        // in initViews.
        setContentView(R.layout.act_hx_user_guide_open_ehx);
        initViews();

    }
}
