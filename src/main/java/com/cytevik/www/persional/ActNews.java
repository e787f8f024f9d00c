/*
 * Shows a news list with a back image that closes the screen. initViews sends back clicks to this
 * activity's onClick and attaches NewsAdapter. The adapter inflates rows with a LayoutInflater
 * built from the activity context and fills each row's type, time and title views from fixed
 * strings.
 */
package com.cytevik.www.persional;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.BaseActivity;

public class ActNews extends BaseActivity implements View.OnClickListener {

	View back;
	ListView listView;
	
	void initViews() {
		back = findViewById(R.id.iv_news_back);
		back.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.lv_news_list);
		listView.setAdapter(new NewsAdapter(this));
	}
	
	class NewsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public NewsAdapter(Context context){ 
		             this.inflater = LayoutInflater.from(context); 
		}
		@Override
		public int getCount() {
			// The fixed count of 1 means the list always shows exactly one row. getItem returns
			// null and getItemId returns 0, so neither carries item data.
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is passed in. All three texts are set
			// on every call, so a reused row shows the same values as a new one.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.news_item, null);
			}
			
			TextView newsType = (TextView) convertView.findViewById(R.id.tv_news_type);
			TextView newsTime = (TextView) convertView.findViewById(R.id.tv_news_time);
			TextView newsTitle = (TextView) convertView.findViewById(R.id.tv_news_title);
			
			newsType.setText("试试新闻的类型");
			newsTime.setText("2019-09-19 19:19");
			newsTitle.setText("我在测试新闻标题");
			return convertView;
		}
		
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news);
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.iv_news_back:
			finish();
			break;
		}
	}

}
