/*
 * Presents the withdrawal guide: ten screenshots in a gallery, each paired with a step
 * description, a page counter and previous/next arrows. onCreate uses the same guide layout as the
 * recharge guide and calls initViews, which binds views, sets the adapter and attaches listeners.
 * The gallery's selection listener is where page state is shown. Whether a change comes from a
 * swipe or an arrow, it toggles the arrows at both ends, writes the counter and picks the
 * description.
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
 * 用户指引--提现
 */
public class ActHxUserGuideWithdraw extends BaseActivity {
	
	// 返回
	ImageView backButton;

	// 左右切换按钮
	ImageView leftButton;
	ImageView rightButton;

	// 标题部分
	TextView titleView;

	// 总页数
	TextView totalView;

	// 当前页码
	TextView numberView;

	// 切换区域
	Gallery gallery;

	// 步骤说明区域
	TextView descView;

	// 图片资源容器
	int[] imageIds;

	// 图片总数
	int imageCount = 0;

	// 当前索引
	int currentIndex = 0;

	/**
	 * initViews depends on this layout being set first, since every findViewById there reads views
	 * from it.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// 设置容器
		setContentView(R.layout.act_hx_user_guide_open_ehx);
        
		// 初始化视图
		initViews();
	}

	/**
	 * 初始化视图
	 */
	public void initViews() {
		// 获取返回按钮
		backButton = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_back);

		// 获取头部容器中的标题
		titleView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_title);

		// 获取左按钮
		leftButton = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_left);

		// 获取右按钮
		rightButton = (ImageView) findViewById(R.id.iv_act_hx_user_guide_opene_right);
		// Hidden from the start because page one has no predecessor.
		leftButton.setVisibility(View.GONE);

		// 获取总的页数
		totalView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_total);

		// 获取默认页码
		numberView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_nunber);

		// 获取步骤说明区域
		descView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_desc);

		// 获取切换区域
		gallery = (Gallery) findViewById(R.id.gv_act_hx_user_guide_opene_gallery);

		// 声明一个存放提现步骤图片的数组
		imageIds = new int[] { R.mipmap.act_hx_user_guide_withdraw_01,
				R.mipmap.act_hx_user_guide_withdraw_02,
				R.mipmap.act_hx_user_guide_withdraw_03,
				R.mipmap.act_hx_user_guide_withdraw_04,
				R.mipmap.act_hx_user_guide_withdraw_05,
				R.mipmap.act_hx_user_guide_withdraw_06,
				R.mipmap.act_hx_user_guide_withdraw_07,
				R.mipmap.act_hx_user_guide_withdraw_08,
				R.mipmap.act_hx_user_guide_withdraw_09,
				R.mipmap.act_hx_user_guide_withdraw_10};
		// 设置头部标题
		titleView.setText("提现");

		// 获取图片总数
		imageCount = imageIds.length;

		// 设置默认的总页数
		totalView.setText("1" + " / " + imageCount);

		// 声明图片适配器
		WithdrawImageAdapter adapter = new WithdrawImageAdapter(this, imageIds);

		// 给gallery设置适配器
		gallery.setAdapter(adapter);

		// 设置选择监听
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,
					int position, long id) {
				// 当图片滚动到第一张的时候，左边的按钮不显示
				// 做判断，如果当前的position为0，那么设置leftButton的可见性
				if (position == 0) {
					leftButton.setVisibility(View.GONE);
				} else {
					leftButton.setVisibility(View.VISIBLE);
				}

				// 做判断，如果当前的position等于imageCount-1（因为position是从0开始的），那么设置rightButton的可见性也为gone
				if (position == imageCount - 1) {
					rightButton.setVisibility(View.GONE);
				} else {
					rightButton.setVisibility(View.VISIBLE);
				}

				// 更新页码，并显示当前步骤的说明
				numberView.setText("" + (position + 1));
				// Position 9 of 10 images shows "10 / 10".
				totalView.setText("" + (position + 1) + " / " + imageCount);
				// Case numbers 1 to 10 follow the ten entries of imageIds; an image added without
				// a case leaves the prior step's text on screen.
				switch (position + 1) {
				    case 1:
				    	descView.setText("用户登录示例钱包APP进入个人中心，点击“提现”按钮，输入提现金额，确认“提现”；");
					break;
				    case 2:
				    	descView.setText("自动跳转至华兴银行界面，选择转入账户，输入短信验证码和交易密码，勾选风险提示，点击“提现”；");
					break;			
				    case 3:
				    	descView.setText("提交提现申请。");
					break;
			        case 4:
				    	 descView.setText("根据中国人民银行《关于改进个人银行账户服务加强账户管理的通知》的要求，客户首次提现，需要到华兴银行投融资平台进行实名认证，认证操作指引如下。");
				     break;
			        case 5:
				    	descView.setText("步骤一：下载广东华兴银行“投融资平台”APP；");
				    	break;
			        case 6:
				   	   descView.setText("步骤二：进入APP，点击左上角（图标“≡”）；");
				       break;
			        case 7:
				    	  descView.setText("步骤三：点击“个人中心”的“实名认证”；");
				    	 break;
			        case 8:
				    	descView.setText("步骤四：人脸认证；");
				    	 break;
			        case 9:
				    	descView.setText("步骤五：上传身份证正反面照、手持身份证照；");
				    	break;
			        case 10:
				    	descView.setText("步骤六：实名认证提交成功。");
				    	break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// 头部返回按钮监听
		backButton.setOnClickListener(clickListener);
		// 左按钮监听
		leftButton.setOnClickListener(clickListener);
		// 右按钮监听
		rightButton.setOnClickListener(clickListener);
	}
	// 返回及左右按钮点击监听
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back button finishes the activity; the arrows only call setSelection and leave
			// every display update to onItemSelected.
			switch (v.getId()) {
			// 返回按钮
			case R.id.iv_act_hx_user_guide_opene_back:
				finish();
				break;
			// 左按钮
			case R.id.iv_act_hx_user_guide_opene_left:
				// Starts from the gallery's current selection so that swipes and clicks stay in
				// step.
				currentIndex = gallery.getSelectedItemPosition();
				// Position 0 has no previous page, so the selection is left unchanged there.
				if (currentIndex >= 1) {
					--currentIndex;
					gallery.setSelection(currentIndex);
				}
				break;
			// 右按钮
			case R.id.iv_act_hx_user_guide_opene_right:
				currentIndex = gallery.getSelectedItemPosition();
				// Position 9 is the last one for ten images, so the next arrow does nothing there.
				if (currentIndex < imageCount - 1) {
					++currentIndex;
					gallery.setSelection(currentIndex);
				}
				break;
			}
		}
	};

	/**
	 * 切换区图片适配器
	 */
	class WithdrawImageAdapter extends BaseAdapter {
		private Context context;
		private int[] images;

		/**
		 * Keeps a reference to the array the activity builds; gallery positions index straight
		 * into it.
		 */
		public WithdrawImageAdapter(Context context, int[] images) {
			this.context = context;
			this.images = images;
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object getItem(int position) {
			// The boxed resource id is the item; getItemId returns the position instead.
			return images[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings({ "static-access", "deprecation" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a fresh ImageView on each call without using convertView.
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(images[position]);

			// 图片尺寸取Gallery的宽度和高度
			float width = gallery.getMeasuredWidth();
			float height = gallery.getMeasuredHeight();
			// Width and height come from the outer activity's gallery field, so each image is laid
			// out at full gallery size and, with CENTER, drawn unscaled in the middle.
			imageView.setLayoutParams(new Gallery.LayoutParams((int) width,
					(int) height));

			// 图片居中显示，不缩放
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			return imageView;
		}
	}
}
