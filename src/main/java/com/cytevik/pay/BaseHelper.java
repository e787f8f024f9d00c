/*
 * Static helpers for the payment code: parse a string to JSON without ever throwing, and show a
 * one-button message dialog.
 */
package com.cytevik.pay;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONObject;

public class BaseHelper {

	/** The string parsed as a JSON object; an empty object when it is null or not one. */
	public static JSONObject string2JSON(String str) {
		try {
			return new JSONObject(str);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * The positive button has no listener, so pressing it only closes the dialog.
	 */
	public static void showDialog(Activity context, String strTitle, String strText, int icon) {
		new AlertDialog.Builder(context)
				.setIcon(icon)
				.setTitle(strTitle)
				.setMessage(strText)
				.setPositiveButton("确定", null)
				.show();
	}
}
