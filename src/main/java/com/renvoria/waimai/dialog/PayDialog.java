/*
 * Lists fixed durations from 10 minutes to over 3 hours in 10-minute steps and hands the picked
 * label back. onCreate fills the list from infos through PayTimeAdapter; a tap passes infos[i] as
 * text to the listener and closes the dialog.
 */
package com.renvoria.waimai.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.PayTimeAdapter;

public class PayDialog extends Dialog {
    ListView listView;
    PayTimeAdapter payTimeAdapter;
    /**
     * Nineteen entries; the tapped position indexes this array directly, so the order here is both
     * the order shown and the value returned.
     */
    String[] infos = {
            "10分钟",
            "20分钟",
            "30分钟",
            "40分钟",
            "50分钟",
            "1小时",
            "1小时10分钟",
            "1小时20分钟",
            "1小时30分钟",
            "1小时40分钟",
            "1小时50分钟",
            "2小时",
            "2小时10分钟",
            "2小时20分钟",
            "2小时30分钟",
            "2小时40分钟",
            "2小时50分钟",
            "3小时",
            "3小时以上"
    };
    OnSelecteTimeDialogListener selecteTimeDialogListener;
    public PayDialog(Context context, int themeResId, OnSelecteTimeDialogListener selecteTimeDialogListener) {
        super(context, themeResId);
        this.selecteTimeDialogListener = selecteTimeDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time);
         listView = (ListView) findViewById(R.id.time_select);
        payTimeAdapter = new PayTimeAdapter(getContext(), infos);
        listView.setAdapter(payTimeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The listener receives the display label itself, not a number of minutes, so
                // callers get text such as "1小时10分钟".
                selecteTimeDialogListener.selecteTimes(infos[i]);
                dismiss();
            }
        });
    }
    public interface OnSelecteTimeDialogListener {
        void selecteTimes(String time);
    }
}
