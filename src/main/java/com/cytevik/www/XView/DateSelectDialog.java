/*
 * Bottom-anchored month picker dialog. The constructor inflates the layout, seeds the DatePicker
 * with the given year, month and day, hides the day column, caps the picker at the current time,
 * sizes the window to full width and shows itself, so building one is enough to display it.
 * Pressing OK reads year and month back from the picker. It reports them to the listener with a
 * one-based month and the last day of that month, not a picked day. Save and restore keep the
 * picker's date across recreation under three bundle keys.
 */
package com.cytevik.www.XView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.cytevik.www.R;

import java.util.Calendar;
import java.util.Date;

public class DateSelectDialog extends Dialog implements DatePicker.OnDateChangedListener{

    private final DatePicker datePicker;
    private final DateSelectListener dateSelectListener;
    private View contentView;

    public DateSelectDialog(Context context, int year, int month, int day, final DateSelectListener dateSelectListener) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        this.dateSelectListener = dateSelectListener;
        this.contentView = LayoutInflater.from(getContext()).inflate(R.layout.date_picker_dialog, null);

        this.contentView.setBackgroundColor(Color.BLUE);



        // Right after this lookup the picker is initialised with a zero-based month, as DatePicker
        // expects, and this dialog as its change listener.
        this.datePicker = (DatePicker) this.contentView.findViewById(R.id.datePicker);

        // init
        this.datePicker.init(year, month, day, this);

        // The buttons are looked up inside contentView, so the layout must be inflated first. The
        // column hiding that follows reaches into the picker's internal view tree: it assumes the
        // first child's first child is a ViewGroup with at least three children, or it throws a
        // ClassCastException or NullPointerException.
        bindButtons();

        // 隐藏选择器的第三列
        ((ViewGroup) ((ViewGroup) getDatePicker().getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
        // The maximum is the current instant, so months after the present can't be chosen.
        datePicker.setMaxDate(new Date().getTime());

        super.setContentView(contentView);

        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimationForTakePhoto);
        window.getDecorView().setPadding(0, 0, 0, 0);

        // Width and height are edited on the window's attribute object and pushed through
        // onWindowAttributesChanged, so the dialog spans the screen width at the bottom with
        // content height.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度尽可能大
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度自适应
        this.onWindowAttributesChanged(lp);

        this.show();
    }

    private void bindButtons() {
        this.contentView.findViewById(R.id.date_picker_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reporting and dismissal happen only when a listener was supplied. Clearing focus
                // first commits a value typed into a spinner before it is read.
                if (DateSelectDialog.this.dateSelectListener != null) {
                    //点确定时清除焦点
                    DateSelectDialog.this.datePicker.clearFocus();
                    int year = DateSelectDialog.this.datePicker.getYear();
                    int month = DateSelectDialog.this.datePicker.getMonth();
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, year);
                    c.set(Calendar.MONTH, month);
                    // The day is the month's real length, taken from a Calendar set to the chosen
                    // year and month: February in a leap year gives 29 and April gives 30.
                    int dayOfMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);

                    // The month is shifted here, so the listener gets 1 to 12 while the picker
                    // uses 0 to 11.
                    DateSelectDialog.this.dateSelectListener.onDateSelected(DateSelectDialog.this.datePicker, year, month + 1, dayOfMonth);
                    DateSelectDialog.this.dismiss();
                }
            }
        });

        this.contentView.findViewById(R.id.date_picker_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateSelectDialog.this.dismiss();
            }
        });
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Re-initialises the picker with the values it just reported and keeps this dialog as its
        // listener.
        this.datePicker.init(year, monthOfYear, dayOfMonth, this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, so a bundle without these entries passes
        // zeros to the picker.
        int year = savedInstanceState.getInt("year");
        int month = savedInstanceState.getInt("month");
        int day = savedInstanceState.getInt("day");
        this.datePicker.init(year, month, day, this);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // These keys must match the ones read in onRestoreInstanceState.
        state.putInt("year", this.datePicker.getYear());
        state.putInt("month", this.datePicker.getMonth());
        state.putInt("day", this.datePicker.getDayOfMonth());
        return state;
    }

    /**
     * Callers implement this to receive the result: monthOfYear arrives one-based and dayOfMonth
     * is the last day of that month.
     */
    public interface DateSelectListener {
        void onDateSelected(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth);
    }
}
