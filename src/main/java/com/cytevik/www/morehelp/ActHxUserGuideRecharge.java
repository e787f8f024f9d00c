/*
 * Shows a step-by-step recharge guide as a swipeable picture gallery with a page counter, a step
 * description and previous/next arrows. onCreate sets the shared guide layout and then calls
 * initViews, which binds the views, installs the image adapter and wires the selection and click
 * listeners. Every page change, from a swipe or an arrow, goes through the gallery's selection
 * listener. That listener is the one place that updates arrow visibility, the counter and the
 * description. The arrows only move the gallery's selection, so the gallery itself holds the
 * current page.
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
 * 用户指引--充值
 */
public class ActHxUserGuideRecharge extends BaseActivity {
	// 返回
	ImageView backButton;

	// 左右按钮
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
	 * The layout must be set before initViews runs, because each findViewById there looks up views
	 * in this layout and would otherwise return null.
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
		// Starts hidden because the gallery opens on the first image, where there is no previous
		// page; onItemSelected toggles it from then on.
		leftButton.setVisibility(View.GONE);

		// 获取总的页数
		totalView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_total);

		// 获取默认页码
		numberView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_nunber);

		// 获取步骤说明区域
		descView = (TextView) findViewById(R.id.tv_act_hx_user_guide_opene_desc);

		// 获取切换区域
		gallery = (Gallery) findViewById(R.id.gv_act_hx_user_guide_opene_gallery);

		// 声明一个存放充值步骤图片的数组
		imageIds = new int[] { R.mipmap.act_hx_user_guide_recharge_01,
				R.mipmap.act_hx_user_guide_recharge_02,
				R.mipmap.act_hx_user_guide_recharge_03,
				R.mipmap.act_hx_user_guide_recharge_04,
				R.mipmap.act_hx_user_guide_recharge_05,
				R.mipmap.act_hx_user_guide_recharge_06,
				R.mipmap.act_hx_user_guide_recharge_07,
				R.mipmap.act_hx_user_guide_recharge_08,
				R.mipmap.act_hx_user_guide_recharge_09,
				R.mipmap.act_hx_user_guide_recharge_10,
				R.mipmap.act_hx_user_guide_recharge_11,
				R.mipmap.act_hx_user_guide_recharge_12,
				R.mipmap.act_hx_user_guide_recharge_13,
				R.mipmap.act_hx_user_guide_recharge_14 };

		// 设置头部标题
		titleView.setText("充值");

		// 获取图片总数
		imageCount = imageIds.length;

		// 设置默认的总页数
		totalView.setText("1" + " / " + imageCount);

		// 声明图片适配器
		RechargeImageAdapter adapter = new RechargeImageAdapter(this, imageIds);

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
					// The last position is imageCount - 1, for example 13 with 14 images, so the
					// next arrow disappears on the final page.
					rightButton.setVisibility(View.GONE);
				} else {
					rightButton.setVisibility(View.VISIBLE);
				}

				// 更新页码，并显示当前步骤的说明
				numberView.setText("" + (position + 1));
				// The counter shows the 1-based page over the total: with 14 images, position 13
				// gives "14 / 14".
				totalView.setText("" + (position + 1) + " / " + imageCount);
				// Cases 1 to 14 match the 14 images one to one; a page with no matching case keeps
				// the previous description, so images and cases must change together.
				switch (position + 1) {
				    case 1:
				    	 descView.setText("方式一：①本人银行卡手机银行——②华兴E账户——登录示例钱包账户，点击充值——③示例钱包");
					break;
				    case 2:
				    	descView.setText("下载转账银行卡app（以平安银行为例）；");
					break;				
				    case 3:
				    	descView.setText("进入APP点击“转账”按钮；");
					break;
			        case 4:
				    	  descView.setText("点击“银行账号转账”；");
				     break;
			        case 5:
				    	descView.setText("填写收款人姓名、收款卡号（即华兴E账户账号）、开户行、转账金额等信息，点击“立即转账”；（注：转账方式选择“实时”，开户行选择“广东华兴银行股份有限公司”或广东华兴银行，如需填写分行则填广东华兴银行股份有限公司汕头分行）");
				    	break;
			        case 6:
				   	   descView.setText("输入银行卡取款密码、手机动态密码，点击“确定”，确认转账；");
				       break;
			        case 7:
				    	  descView.setText("转账至华兴E账户成功；");
				    	 break;
			        case 8:
				    	descView.setText("用户登录示例钱包APP进入个人中心，点击“充值”按钮，输入充值金额，确认“充值”；");
				    	 break;
			        case 9:
				    	descView.setText("自动跳转华兴银行界面，获取并输入短信验证码、交易密码，勾选风险提示，点击“充值”；（E账户充值实时到账，银行卡充值T+1个工作日到账）");
				    	break;
			        case 10:
				    	descView.setText("充值成功。");
				    	break;
				    case 11:
				    	descView.setText("方式二：①示例钱包——点击“充值”——②华兴E账户绑定的银行卡——充值——③示例钱包");
				    	break;
			        case 12:
				   	 descView.setText("用户登录示例钱包APP进入个人中心，点击“充值”按钮，输入充值金额");
				    	break;
			        case 13:
				    	descView.setText("请选择您的资金转出账户，输入短信验证码、E账户交易密码，勾选风险提示，点击“充值”按钮；");
				    	break;
			        case 14:
				    	descView.setText("充值成功。");
				    	break;
				}
			}

			// Nothing is reset when the selection clears; the views keep the last page's state.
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
			// Back closes the guide; the arrows step the selection by one, and the gallery's
			// selection listener then refreshes the counter, description and arrows.
			switch (v.getId()) {
			// 返回按钮
			case R.id.iv_act_hx_user_guide_opene_back:
				finish();
				break;
			// 左按钮
			case R.id.iv_act_hx_user_guide_opene_left:
				// Reads the live selection rather than the stored currentIndex, so a swipe made
				// since the last click is taken into account.
				currentIndex = gallery.getSelectedItemPosition();
				// Keeps the selection from going below position 0, even though the arrow is hidden
				// there.
				if (currentIndex >= 1) {
					--currentIndex;
					gallery.setSelection(currentIndex);
				}
				break;
			// 右按钮
			case R.id.iv_act_hx_user_guide_opene_right:
				currentIndex = gallery.getSelectedItemPosition();
				// Stops at imageCount - 1; with 14 images, position 13 does not advance.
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
	class RechargeImageAdapter extends BaseAdapter {
		private Context context;
		private int[] images;

		/**
		 * Holds the drawable ids in page order; getCount, getItem and getView all index this array
		 * by gallery position.
		 */
		public RechargeImageAdapter(Context context, int[] images) {
			this.context = context;
			this.images = images;
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the resource id boxed as an Integer; getItemId uses the position itself.
			return images[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings({ "static-access", "deprecation" })
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on every call; convertView is not reused.
			ImageView imageView = new ImageView(context);
			imageView.setImageResource(images[position]);

			// 图片尺寸取Gallery的宽度和高度
			float width = gallery.getMeasuredWidth();
			float height = gallery.getMeasuredHeight();
			// Each item takes the gallery's measured width and height, so one image fills one page
			// of the gallery.
			imageView.setLayoutParams(new Gallery.LayoutParams((int) width,
					(int) height));

			// 图片居中显示，不缩放
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			return imageView;
		}
	}
}
