/*
 * A footer view for XListView that shows load-more progress, errors and end-of-list hints from an
 * inflated layout. show and hide toggle both the content height and the view's visibility. The
 * content's bottom margin serves as the pull-up distance that XListView drags and animates.
 * setState turns a numeric code from XListView into hint text, progress and separator visibility.
 * isShowingError reads the hint text back so the list can decide whether a tap should retry.
 */
package com.cytevik.www.XListView;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytevik.www.R;

public class XListViewFooter extends LinearLayout {

    private Context context;
    private View contentView;
    private View progressBar;
    private TextView hintView;
    private TextView separatorView;

	public XListViewFooter(Context context) {
		super(context);
        initView(context);
	}
	
	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
        initView(context);
	}




	private void initView(Context context) {
		this.context = context;
		LinearLayout moreView = (LinearLayout)LayoutInflater.from(this.context).inflate(R.layout.xlistview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		contentView = moreView.findViewById(R.id.xlistview_footer_content);
		progressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		hintView = (TextView)moreView.findViewById(R.id.xlistview_footer_hint_textview);
		separatorView = (TextView)moreView.findViewById(R.id.tv_separator);
	}

	public boolean isShowingError() {
        // The error state is recognised by comparing the shown hint with the error string, so it
        // depends on setState having set that text.
        return TextUtils.equals(hintView.getText().toString(), getResources().getString(R.string.xlistview_footer_hint_error));
    }

    public void hide() {
        LayoutParams lp=(LayoutParams)contentView.getLayoutParams();
        // Zero height and GONE together make the footer take no space in the list.
        lp.height=0;
        contentView.setLayoutParams(lp);
        this.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);

    }

    public void show() {
        LayoutParams lp=(LayoutParams)contentView.getLayoutParams();
        lp.height=LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
        this.setVisibility(View.VISIBLE);
        separatorView.setVisibility(View.VISIBLE);

    }
	
	public int getBottomMargin() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
        return lp.bottomMargin;
    }
	
	public void setBottomMargin(int height) {
		// Negative heights are ignored rather than clamped: with a margin of 10, a request for -5
		// leaves it at 10.
		if (height < 0) return ;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
	}

    public void setState(int state) {
		
		// Hint and progress are hidden first, so each branch only turns on what its state needs.
		hintView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.GONE);
		hintView.setVisibility(View.INVISIBLE);
        // Codes: 2 loading, 5 error with separator, 4 error without, 1 no data, 6 no-more notice,
        // 3 no more with separator. Any other code, 0 included, shows the no-more text without a
        // separator.
        if (state == 2) { // loading
            separatorView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_header_hint_loading);

        }else if(state==5){ // error, with separator
            separatorView.setVisibility(View.VISIBLE);
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_error);

        }else if(state==4){ // error, without separator
            separatorView.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
			hintView.setText(R.string.xlistview_footer_hint_error);
		}else if(state==1){ // no data
            separatorView.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_no_data);
		}else if(state==6){ // no more, notice
            separatorView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_no_more_notice);
		}else if(state==3){ // no more, with separator

            separatorView.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_no_more);
		} else {
            separatorView.setVisibility(View.GONE);
            hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_no_more);
		}

    }
}
