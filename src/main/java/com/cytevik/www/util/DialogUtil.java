/*
 * Builds and shows the app's custom Android dialogs, each static method following the same order:
 * inflate a layout, size the window through its LayoutParams, attach click listeners, then set
 * content, a transparent background and outside-touch behaviour before show(). The only state a
 * method keeps is the Dialog captured by its listener closures, plus SharedPreferences flags
 * written through the caller's instance in the update-guide and risk dialogs. Buttons either just
 * dismiss, or start another activity first and then dismiss. The asset dialog limits amount input
 * to two decimals and passes the text on to ActHXReWiAction as an "amount" extra next to the
 * caller's "flag".
 */
package com.cytevik.www.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.main.ActRealnameVerify;
import com.cytevik.www.main.ActUserRegist;
import com.cytevik.www.orthers.ActHXReWiAction;
import com.cytevik.www.orthers.ActHXUserOpenAccount;
import com.cytevik.www.orthers.ActUserRiskEvaluation;

//管理所有dialog类型
public class DialogUtil {

	// 显示未实名认证的dialog
	public static void showNoRealnameDialog(final Activity activity){
		
		final Dialog dialog = new Dialog(activity, R.style.dialog_style);
		View view = LayoutInflater.from(activity).inflate(R.layout.show_no_realname_dialog, null);
		// Attributes are read from the dialog's own window before any content is set, and they
		// take effect only once setAttributes writes them back below.
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // 设置对话框宽高
		layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        
		TextView tv_realname = (TextView) view.findViewById(R.id.tv_show_no_realname_dialog_rename);
		ImageView iv_realname_close = (ImageView) view.findViewById(R.id.iv_show_no_realname_dialog_close);
		tv_realname.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The verification screen is started before the dialog is dismissed; the close
				// icon only dismisses.
				activity.startActivity(new Intent(activity,ActRealnameVerify.class));
				dialog.dismiss();
			}
		});
		
		iv_realname_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Outside taps are ignored, so the two listeners above are the only on-screen ways to
        // close this dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
		
	}
	
	//我的资产页面
	public static void showAssetDialog(final Activity activity,final double full_money,final String flag){
		
		// full_money is checked only when flag is "withdraw"; flag also picks the hint and button
		// text and is forwarded unchanged to the next screen.
		final Dialog dialog = new Dialog(activity,R.style.my_asset_editText_dialog_style);// 创建自定义样式dialog
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.act_asset_view_dialog, null);// 获取自定义布局
		
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);// 消除边距
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;// 设置对话框宽度
		layoutParams.height = LayoutParams.WRAP_CONTENT;// 设置对话框高度
		// Full width, zeroed decor padding and bottom gravity make this dialog a full-width panel
		// along the bottom edge of the screen.
		layoutParams.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(layoutParams);
		
		TextView tv_ok = (TextView) view.findViewById(R.id.tv_asset_view_dialog_OK);
		final EditText amount = (EditText) view.findViewById(R.id.ev_asset_view_dialog_money);
        
        // The keyboard is requested only once the dialog is showing, because before show() the
        // EditText is not yet attached to a window that can take input.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				
				InputMethodManager mgr = (InputMethodManager) amount.getContext()
			            .getSystemService(Context.INPUT_METHOD_SERVICE);
			    mgr.showSoftInput(amount, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		amount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 小数点后最多保留两位
				String temp = amount.getText().toString().trim();  
                // Example: "12.345" gives posDot 2 and 6-2-1 = 3 digits after the dot, so index 5
                // to 6 is deleted and "12.34" is left. The delete fires afterTextChanged again, so
                // a paste with extra digits loses one digit per pass until two remain.
                if (temp.length()>0) {  
                     int posDot = temp.indexOf(".");  
                     // A dot in first position (posDot 0) does not pass this check, so input such
                     // as ".123" is not trimmed.
                     if (posDot > 0) {  
                            if (temp.length() - posDot - 1 > 2) {  
                              s.delete(posDot + 3, posDot + 4);  
                            }  
                     }  
                }  
			}
		});
        // One Intent is built per dialog and reused, so each confirmed click overwrites the same
        // "amount" extra.
        final Intent intent = new Intent(activity,ActHXReWiAction.class);
        intent.putExtra("flag", flag);
		// A flag other than these two keeps the layout's default hint and button text and takes
		// the no-limit branch on confirm.
		if("withdraw".equals(flag)){
			amount.setHint("请输入提现金额");
			tv_ok.setText("提现");
		}else if("recharge".equals(flag)){
			amount.setHint("请输入充值金额");
			tv_ok.setText("充值");
		}
		
		
		tv_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String  num = amount.getText().toString();
				
				// Empty input and a lone "." are rejected with a toast and the dialog stays open.
				if ("".equals(num)||""==num||".".equals(num)) {
					ServerClient.showToast(activity, "请输入金额！");
				}else{
					if("withdraw".equals(flag)){
                    	// The limit is inclusive: with full_money 100.0, "100" is accepted and
                    	// "100.01" shows the insufficient-balance toast.
                    	if(Double.valueOf(num)<=full_money){
    						intent.putExtra("amount", num);
    						// Request code 0 means the outcome is delivered to the calling
    						// activity's onActivityResult.
    						activity.startActivityForResult(intent, 0);
    						dialog.dismiss();
                    	}else{
                    		ServerClient.showToast(activity, "可用余额不足！");
                    	}
				     }else{
                    	// Recharge, and any non-withdraw flag, has no upper limit; any accepted
                    	// text is forwarded.
                    	intent.putExtra("amount", num);
						activity.startActivityForResult(intent, 0);
						dialog.dismiss();
                     }
				}
			}
		});
		dialog.setContentView(view);// 绑定自定义布局
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);// 消除默认dialog带白色背景问题
		// Unlike most dialogs here, tapping outside closes this one without starting anything.
		dialog.setCanceledOnTouchOutside(true);// 设置点击Dialog外部任意区域关闭Dialog
		dialog.show();
		
	}
	
	// 显示更新指导的dialog
	public static void showUpdateGuideDialog(Activity activity,int height,final SharedPreferences share){
		
		// activity is not final here because no listener captures it; only the layout inflation
		// and the dialog use it.
		final Dialog dialog = new Dialog(activity, R.style.dialog_style);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.update_guide_dialog_view, null);
		
		
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);// 消除边距
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;// 设置对话框宽度
		// The window fills the screen, and the caller's height, in pixels, sets only the inner
		// container's height while its width wraps its content.
		layoutParams.height = LayoutParams.MATCH_PARENT;// 设置对话框高度
        dialog.getWindow().setAttributes(layoutParams);
		
		LinearLayout ll_update = (LinearLayout) view.findViewById(R.id.ll_update_guide_dialog_view);
		LinearLayout.LayoutParams lay = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        ll_update.setLayoutParams(lay);
        
		ImageView iv_ok = (ImageView) view.findViewById(R.id.iv_update_guide_dialog_view_ok);
		iv_ok.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The guide flag is cleared with a synchronous commit while the dialog is being built, so
		// the guide counts as seen even if the user never taps OK.
		share.edit().putBoolean("isGuideUpadate", false).commit();
		
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
		
	}
	
	
	//显示风险评测dialog
	public static void showRiskEvaluationDialog(final Context context,final SharedPreferences sp){
		
		// This method takes a plain Context rather than an Activity, and uses it both to inflate
		// the layout and to start the evaluation screen.
		final Dialog dialog = new Dialog(context, R.style.dialog_style);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.show_risk_evaluation_dialog, null);
		
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);// 消除边距
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;// 设置对话框宽度
		layoutParams.height = LayoutParams.WRAP_CONTENT;// 设置对话框高度
        dialog.getWindow().setAttributes(layoutParams);
		
		TextView riskGo = (TextView) view.findViewById(R.id.show_risk_evaluation_dialog_go);
		TextView noAgain = (TextView) view.findViewById(R.id.show_risk_evaluation_dialog_noagain);
		// setFlags replaces the paint's flag set with the underline flag, which draws the opt-out
		// text underlined.
		noAgain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		riskGo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(context,ActUserRiskEvaluation.class));
				dialog.dismiss();
			}
		});
		
		noAgain.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stored phone is encoded with XorCodec; decrypt returns "" for a missing key
				// or an unparseable value, and in that case no opt-out flag is written.
				String phone = XorCodec.decrypt(sp.getString("userPhone", ""));
				if(!("").equals(phone)){
					// The opt-out is stored per user as "isUserRisk" followed by the decoded phone
					// number, so another account on the same device still gets the prompt.
					sp.edit().putBoolean("isUserRisk"+phone, true).commit();
				}
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // An outside tap closes the dialog without writing the opt-out flag.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
		
	}
	
	//自定义弹出框
	public static void showMyDialog(String title,String content,String button_text,final Activity activity){
		
		// Generic title, message and button dialog; the button and the close icon both only
		// dismiss it.
		final Dialog dialog = new Dialog(activity, R.style.dialog_style);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.show_my_dialog, null);
		
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);// 消除边距
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;// 设置对话框宽度
		layoutParams.height = LayoutParams.WRAP_CONTENT;// 设置对话框高度
        dialog.getWindow().setAttributes(layoutParams);
		
		TextView tv_dialog = (TextView) view.findViewById(R.id.tv_show_my_dialog_OK);
		ImageView iv_close = (ImageView) view.findViewById(R.id.tv_show_my_dialog_close);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_show_my_dialog_title);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_show_my_dialog_content);
		tv_title.setText(title);
		tv_content.setText(content);
		tv_dialog.setText(button_text);
		
		tv_dialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});
		
		iv_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}
	
	//自定义弹出框 带跳转intent
	public static void showMyDialogWithIntent(String title,String content,String button_text,final Intent intent,final Activity activity,View clickedView){
		
		final Dialog dialog = new Dialog(activity, R.style.dialog_style);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.show_my_dialog, null);
		
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);// 消除边距
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;// 设置对话框宽度
		layoutParams.height = LayoutParams.WRAP_CONTENT;// 设置对话框高度
        dialog.getWindow().setAttributes(layoutParams);
		
		TextView tv_dialog = (TextView) view.findViewById(R.id.tv_show_my_dialog_OK);
		ImageView iv_close = (ImageView) view.findViewById(R.id.tv_show_my_dialog_close);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_show_my_dialog_title);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_show_my_dialog_content);
		tv_title.setText(title);
		tv_content.setText(content);
		tv_dialog.setText(button_text);
		// The caller's view is made clickable again as soon as the dialog is built, not when it is
		// dismissed, and this happens only when a view is passed.
		if(clickedView!=null)clickedView.setClickable(true);
		
		tv_dialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With a null intent the button acts as a plain close; otherwise the result of the
				// started screen goes to the caller's onActivityResult with request code 0.
				if(intent!=null){
					activity.startActivityForResult(intent, 0);
				}
				dialog.dismiss();
			}

		});
		
		iv_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}

     //新用户注册送礼页面弹窗
	public static void showNewUserGetGiftDialog(final Activity activity){
			
			final Dialog dialog = new Dialog(activity, R.style.dialog_style);
			LayoutInflater inflater = LayoutInflater.from(activity);
			View view = inflater.inflate(R.layout.new_user_regist_getgift_dialog, null);
			
			// Both dimensions wrap the content, so this dialog is sized by its layout rather than
			// stretched to the screen width.
			WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
	        // 设置对话框宽高
	        layoutParams.width = LayoutParams.WRAP_CONTENT;
	        layoutParams.height = LayoutParams.WRAP_CONTENT;
			dialog.getWindow().setAttributes(layoutParams);
			
			ImageView iv_close = (ImageView) view.findViewById(R.id.iv_new_user_getgift_dialog_close);
			ImageView iv_get = (ImageView) view.findViewById(R.id.iv_new_user_getgift_dialog_get);
			iv_close.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			iv_get.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The registration screen is started with startActivity, so no result comes
					// back to the caller.
					activity.startActivity(new Intent(activity,ActUserRegist.class));
					dialog.dismiss();
				}
			});
			
			dialog.setContentView(view);// 绑定自定义布局
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);// 消除默认dialog带白色背景问题
			dialog.setCanceledOnTouchOutside(false);// 设置点击Dialog外部任意区域关闭Dialog
			dialog.show();
	}
	
	//自定义弹出框 带跳转intent 无关闭按钮
	public static void showMyDialogNoClose(String title,String content,String button_text,final Intent intent,final Activity activity,View v){
		
		final Dialog dialog = new Dialog(activity, R.style.dialog_style);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.show_my_dialog, null);
		
		Window window = dialog.getWindow();
		window.getDecorView().setPadding(0, 0, 0, 0);// 消除边距
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.width = LayoutParams.MATCH_PARENT;// 设置对话框宽度
		layoutParams.height = LayoutParams.WRAP_CONTENT;// 设置对话框高度
        dialog.getWindow().setAttributes(layoutParams);
		
		TextView tv_dialog = (TextView) view.findViewById(R.id.tv_show_my_dialog_OK);
		ImageView iv_close = (ImageView) view.findViewById(R.id.tv_show_my_dialog_close);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_show_my_dialog_title);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_show_my_dialog_content);
		tv_title.setText(title);
		tv_content.setText(content);
		tv_dialog.setText(button_text);
		// With the close icon hidden and outside taps ignored, the button is the only on-screen
		// way out of this dialog.
		iv_close.setVisibility(View.GONE);
		// As in showMyDialogWithIntent, the caller's view is made clickable again when the dialog
		// is built.
		if(v!=null)v.setClickable(true);
		
		tv_dialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(intent!=null){
					activity.startActivityForResult(intent, 0);
				}else {
					// A null intent finishes the host activity, so the button also leaves the
					// current screen.
					activity.finish();
				}
				dialog.dismiss();
			}

		});
		
		// This listener cannot fire while the icon is GONE.
		iv_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}
	
	// 显示是否开通HX账户的 dialog
	public static void showHxGuideDialog(final Activity activity){
		
		// Two-choice prompt: the cancel area only dismisses, and the other area opens the
		// account-opening screen before dismissing.
		final Dialog dialog = new Dialog(activity, R.style.dialog_style);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.show_hx_guide_dialog, null);
		
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();

        // 设置对话框宽高
        layoutParams.width = LayoutParams.WRAP_CONTENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        
        dialog.getWindow().setAttributes(layoutParams);
		
		LinearLayout ll_no_open = (LinearLayout) view.findViewById(R.id.show_hx_guide_dialog_cancel);
		LinearLayout ll_open = (LinearLayout) view.findViewById(R.id.show_hx_guide_dialog_update);
		
		ll_no_open.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		ll_open.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				
				activity.startActivity(new Intent(activity,ActHXUserOpenAccount.class));
				
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
		
	}
}
