/*
 * Offers an "尽快送达" entry followed by 15-minute delivery windows for today. onCreate rounds the
 * current time down to a quarter hour, builds today's date string with getTimeStr, and converts
 * the rounded time and the closing time from Global into numbers through Utils. Windows start one
 * hour after the rounded time and chain end to start until a window's end reaches the closing
 * time; the chosen label goes to the listener and the dialog closes.
 */
package com.renvoria.waimai.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.TimeAdapter;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeDialog extends Dialog{
    TimeAdapter timeAdapter;
    ListView listView;
    List<String> mTimeList = new ArrayList<>();
   OnSelecteTimeDialogListener selecteTimeDialogListener;
   String startTime,overTime,currentTime,year,monthStr,dayStr,serviceTime,sendTime;
    /**
     * start and end are the converted rounded-now and closing times; send and service bound the
     * window being built, and service also drives the loop test.
     */
    long start,end,service,send;
    int hour;
    public TimeDialog(Context context, int theme,OnSelecteTimeDialogListener selecteTimeDialogListener) {
        super(context, theme);
       this.selecteTimeDialogListener = selecteTimeDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_time);
        listView = (ListView) findViewById(R.id.time_select);
        //获取当前日期
        startTime = getTimeStr()+" "+ Global.startTime;
        overTime = getTimeStr()+" "+Global.overTime;
        // Minutes are rounded down to 00, 15, 30 or 45; for example, 14:37 becomes 14:30 and 14:07
        // becomes 14:00.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Date curDate = new Date(System.currentTimeMillis());
        String[] strNow = formatter.format(curDate).split(":");
        if(Integer.parseInt(strNow[1])<15){
            currentTime = getTimeStr()+" "+strNow[0]+":00";
        }else if(Integer.parseInt(strNow[1])>=15&&Integer.parseInt(strNow[1])<30){
            currentTime = getTimeStr()+" "+strNow[0]+":15";
        }else if(Integer.parseInt(strNow[1])>=30&&Integer.parseInt(strNow[1])<45){
            currentTime = getTimeStr()+" "+strNow[0]+":30";
        }else if(Integer.parseInt(strNow[1])>=45){
            currentTime = getTimeStr()+" "+strNow[0]+":45";
        }
        Log.e("+++startTime+++",startTime);
        Log.e("+++overTime+++",overTime);
        // This entry always occupies row 0, so the delivery windows begin at row 1.
        mTimeList.add("尽快送达");
         start = Long.parseLong(Utils.convertTime(currentTime,"yyyy-MM-dd HH:mm"));
         end = Long.parseLong(Utils.convertTime(overTime,"yyyy-MM-dd HH:mm"));
        Log.e("+++start+++",start+"");
        Log.e("+++end+++",end+"");
          // service starts at its default 0, so the first pass runs whenever end is positive, and
          // the loop stops once a window's end reaches end; for example, rounded 14:30 with
          // closing 16:00 gives 15:30-15:45 and 15:45-16:00, then stops.
          for(int i = 0; service<end; i++){
              if(i==0){
                  /** 预约一小时以后的*/
                  send = start+3600;
                  // Each slot spans 900 seconds past its start, and the next slot begins where
                  // this one ends.
                  service = send+900;
                  sendTime = Utils.convertDate(send, "HH:mm");
                  serviceTime = Utils.convertDate(service,"HH:mm");
                  mTimeList.add(sendTime+"-"+serviceTime);
              }else{
                  send = service;
                  service = send+900;
                  sendTime = Utils.convertDate(send, "HH:mm");
                  serviceTime = Utils.convertDate(service,"HH:mm");
                  mTimeList.add(sendTime+"-"+serviceTime);
              }
         }

        timeAdapter = new TimeAdapter(getContext(),mTimeList);
        listView.setAdapter(timeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
               // The row index maps straight into mTimeList, so tapping row 0 returns the
               // as-soon-as-possible text.
               selecteTimeDialogListener.selecteTimes(mTimeList.get(i));
                dismiss();
            }
        });
    }
    /**
     * Joins Utils.currentDate parts into year-month-day, also keeping them in fields; the result
     * is prefixed to times parsed with the yyyy-MM-dd HH:mm pattern, so it must follow that shape.
     */
    private String getTimeStr() {
         year = Utils.currentDate("year");
         monthStr = Utils.currentDate("month");
         dayStr = Utils.currentDate("day2");
        String myTime = year+"-"+monthStr+"-"+dayStr;
        System.out.println("选择的时间为"+myTime);
        return myTime;
    }
    public interface OnSelecteTimeDialogListener {
        void selecteTimes(String time);
    }
}
