// Stand-in for the payment SDK's MobileSecurePayer (its secure-pay entry), which no registry here serves: a billing
// stand-in that takes no money. payAuth answers through the given Handler (what = the caller's code, obj = the
// result JSON string) with the user-cancelled result (ret_code 1006); only a test's own call to answerPaidForTest
// makes it answer paid (ret_code 0000, result_pay SUCCESS).
package com.cytevik.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileSecurePayer {
	private static volatile boolean answerPaid = false;

	/** Tests only: makes every later payAuth answer paid (true) or cancelled (false, the default). */
	public static void answerPaidForTest(boolean paid) {
		answerPaid = paid;
	}

	public boolean payAuth(String content, Handler callback, int myWhat, Activity activity, boolean isTestServer) {
		JSONObject result = new JSONObject();
		try {
			if (answerPaid) {
				result.put("ret_code", "0000");
				result.put("ret_msg", "交易成功");
				result.put("result_pay", "SUCCESS");
			} else {
				result.put("ret_code", "1006");
				result.put("ret_msg", "用户中途取消支付操作");
			}
		} catch (JSONException e) {
			return false;
		}
		Message msg = callback.obtainMessage(myWhat, result.toString());
		return callback.sendMessage(msg);
	}
}
