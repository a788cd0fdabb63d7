/*
 * Runs the "send an item for me" errand order screen. The user fills in pickup and delivery
 * addresses (chosen in MapActivity and returned through onActivityResult), times picked in a wheel
 * dialog, a weight, a note, a photo and a voice recording. The order is then validated and posted
 * as a multipart upload. Pricing depends on a config that requestPaoTuiData loads into paotuiInfo.
 * Until it arrives, computeFee and the seek bar listener do nothing. After that, each weight edit
 * or address pick that leaves both coordinates set recomputes distance and fee, stores the floor
 * in minFee and relabels the seek bar, which can only raise the fee above that floor. The shared
 * fields for coordinates, weight, dis, minFee, photoPath, voicePath, o_time and time carry state
 * between these handlers and the submit in onClick.
 */
package com.brivevel.waimai.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.BaseHttpRequestCallback;
import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.MapActivity;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.PaotuiInfo;
import com.renvoria.waimai.model.UploadResponse;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.widget.CycleWheelView;
import com.renvoria.waimai.widget.MediaManager;
import com.renvoria.waimai.widget.ProgressHUD;
import com.renvoria.waimai.widget.RecordButton;
import com.renvoria.waimai.widget.WheelView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * @ClassName: SongActivity
 * @Description: 帮我送页面的类
 */
public class SongActivity extends BaseActivity implements View.OnClickListener {

    /**
     * These four rows are click targets handled in onClick. The time rows open the setTime dialog
     * and the address rows start MapActivity for a result.
     */
    private LinearLayout getTimeLay;
    private LinearLayout outTimeLay;
    private LinearLayout getAddrLay;
    private LinearLayout outAddrLay;
    /**
     * Show the relative day label and time picked in setTime, such as the tomorrow label plus
     * "09:30". The numeric values that are actually sent live in o_time and time.
     */
    private TextView getTimeText;
    private TextView outTimeText;
    /**
     * Filled with the "Snippet" address text that MapActivity returns. They stay editable, but
     * only the map result sets the matching coordinates.
     */
    private EditText getAddrEdit;
    private EditText outAddrEdit;
    private Button button;
    private ImageView addimage;
    private TextView txttime;
    private EditText requireEdit;  //要求
    private EditText weightEdit;    //物重
    private EditText getPlateEdit; //取件门牌号
    private EditText outPlateEdit; //送件门牌号
    private EditText getNameEdit;
    private EditText outNameEdit;
    private EditText getPhoneEdit;
    private EditText outphoneEdit;
    private ImageView title_back;
    private TextView title_text;
    /**
     * Its progress is read as a price. With setMax(50) and a start price S, progress runs from S
     * to 50 and the fee shown runs from minFee up to minFee + 50 - S.
     */
    private SeekBar seekBar = null;
    private TextView one_number;
    private TextView two_number;
    private TextView thre_number;
    private TextView four_number;
    private TextView five_number;
    public static String[] hourContent = null;
    public static String[] minuteContent = null;
    public static String[] dayContent = null;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TextView moneyText;
    private TextView distanceText;
    /**
     * Request code for the image picker. onActivityResult only checks it after the result code has
     * matched RESULT_OK.
     */
    private static final int REQUEST_IMAGE = 2;
    /**
     * Holds the path list returned by the picker. In single-select mode it has at most one entry.
     */
    private ArrayList<String> mSelectPath;
    private LinearLayout sound_file;
    /**
     * Stays null until the config request succeeds. computeFee and the seek bar listener both
     * return early while it is null. Its four price fields and start_price are parsed as integers.
     */
    PaotuiInfo paotuiInfo;  //跑腿信息
    private String photoPath; //图片地址；
    private String voicePath; //语音地址；
    /**
     * Truncated to int from Utils.Distance and labelled as kilometres on screen. A value of 0
     * shows the "less than 1 km" text instead of a number.
     */
    private int dis;// 收货人到发货人地址的距离
    /**
     * Parsed from weightEdit on every change. A value of 0 blocks submission with the weight-empty
     * toast.
     */
    private int weight; //货物质量
    /**
     * Whole seconds of the last recording, from integer division of the recorder's millisecond
     * value. It is sent in the order JSON.
     */
    private int voice_time ;   //语音时长
    /**
     * A latitude of 0 stands for "not yet chosen". Distance, fee and submission all test getlat
     * and outlat against 0 before using the coordinates.
     */
    private double outlat;  //送件地的纬度
    private double outlng;  //送件地的经度
    private double getlat;
    private double getlng;
    /**
     * The play control in the voice row. The click handler in soundUse swaps its background
     * between the static icon and an animation while audio plays.
     */
    private View animView;
    RecordButton Recordbutton;
    /**
     * A single fixed file on external storage. The recorder saves here, the play handler and
     * upload read from here, and a long press on the voice row deletes it.
     */
    String path = Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/brivevel.mp3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song);

        // All view lookups, listeners and the config request happen in initView.
        initView();

    }

    private void initView() {


        // Starts the asynchronous config request before any views are looked up. Its success
        // callback writes to seekBar, moneyText and the five bar labels, which are all assigned
        // further down in this method.
        requestPaoTuiData();  //加载服务器端跑腿信息
        title_text = (TextView) findViewById(R.id.title_name);
        title_text.setText("帮我送");
        title_back = (ImageView) findViewById(R.id.title_back);
        title_back.setOnClickListener(this);

        seekBar = (SeekBar) findViewById(R.id.seekBarId);
        one_number = (TextView) findViewById(R.id.one_number);
        two_number = (TextView) findViewById(R.id.two_number);
        thre_number = (TextView) findViewById(R.id.thre_number);
        four_number = (TextView) findViewById(R.id.four_number);
        five_number = (TextView) findViewById(R.id.five_number);

        // Caps progress at 50. The five labels set by setSeekBar step by 10 from minFee, so they
        // span the 40-point range above the floor.
        seekBar.setMax(50);

        seekBar.setOnSeekBarChangeListener(seekBarListener);
        moneyText = (TextView) findViewById(R.id.money_text);
        distanceText = (TextView) findViewById(R.id.distance_text);

        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);

        addimage= (ImageView) findViewById(R.id.addimage);
        addimage.setOnClickListener(this);


        // The recorder writes to path. The callback below then turns the finished recording into
        // the playable voice row.
        Recordbutton = (RecordButton) findViewById(R.id.microphone);   //录音 按钮点击
        Recordbutton.setSavePath(path);
        // 设置录音回调
        Recordbutton.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
            public void onFinishedRecord(String audioPath, long seconds) {
                // The second argument is divided by 1000, so it is treated as milliseconds. For
                // example, 4500 gives voice_time 4, because integer division truncates.
                long  miao=seconds/1000;
                voice_time = (int)miao;
                // soundUse only reveals the row and sets voicePath if the file at path actually
                // exists.
                soundUse(voice_time+"s");
            }
        });

        txttime = (TextView) findViewById(R.id.time_text);
        sound_file= (LinearLayout) findViewById(R.id.yuying);
        animView = findViewById(R.id.id_recoder_anim);     //播放语音的按钮
        // A long press removes the recording. It hides the row, deletes the file and clears
        // voicePath, so the voice check in onClick fails again until a new recording is made.
        sound_file.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sound_file.setVisibility(View.GONE);
                File file = new File(path);
                // The recording is deleted and voicePath cleared, so a submit asks for a new one.
                file.delete();
                voicePath = null;

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        getPlateEdit= (EditText) findViewById(R.id.get_plate);
        outPlateEdit= (EditText) findViewById(R.id.out_plate);
        getNameEdit= (EditText) findViewById(R.id.get_name);
        outNameEdit= (EditText) findViewById(R.id.out_name);
        getPhoneEdit= (EditText) findViewById(R.id.get_phone);
        outphoneEdit= (EditText) findViewById(R.id.out_phone);
        requireEdit = (EditText) findViewById(R.id.require_Edit);
        moneyText = (TextView) findViewById(R.id.money_text); //总费用
        weightEdit= (EditText) findViewById(R.id.weight_Edit) ;
        // Recomputes distance and fee after each edit of the weight, as soon as both ends have
        // been picked.
        weightEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Empty text is skipped, so clearing the box keeps the previous weight and price.
                // parseInt throws for text that is not an integer, such as "1.5" or a number too
                // large for int.
                if (!TextUtils.isEmpty(weightEdit.getText().toString().trim())){
                    weight = Integer.parseInt(weightEdit.getText().toString().trim());
                    // A weight of 0 or a missing end leaves the earlier price on screen. The
                    // weight is still stored for the submit check.
                    if (outlat!=0 &&  getlat!=0 &&  weight!=0){
                        // The cast truncates toward zero, so a distance of 2.7 becomes 2 and
                        // anything under 1 becomes 0.
                        dis = (int) Utils.Distance( getlat, getlng, outlat, outlng);
                        String  str = "";
                        if (dis==0){
                            str = "小于1千米";
                        } else{
                            // dis is an int, so this format always ends in ".00". For example, 3
                            // shows as "3.00" followed by the kilometre unit.
                            DecimalFormat df = new DecimalFormat("0.00");
                            str = df.format(dis) +"千米";
                        }

                        distanceText.setText(str);
                        // Besides showing the price, computeFee resets minFee and the bar labels
                        // to the new floor.
                        computeFee(weight,dis);
                    }
                }
            }
        });
        getTimeText = (TextView) findViewById(R.id.get_time);
        outTimeText= (TextView) findViewById(R.id.out_time);
        getAddrEdit = (EditText) findViewById(R.id.get_addr);
        outAddrEdit = (EditText) findViewById(R.id.out_addr);

        getTimeLay = (LinearLayout) findViewById(R.id.get_time_layout);
        outTimeLay = (LinearLayout) findViewById(R.id.out_time_layout);
        getAddrLay= (LinearLayout) findViewById(R.id.get_addr_layout);
        outAddrLay= (LinearLayout) findViewById(R.id.out_addr_layout);
        getTimeLay.setOnClickListener(this);
        outTimeLay.setOnClickListener(this);
        getAddrLay.setOnClickListener(this);
        outAddrLay.setOnClickListener(this);

    }

    /**
     * The parameter shadows the voice_time field and holds display text such as "4s".
     */
    private void soundUse(String voice_time) {
        File file = new File(path);
        if (file.exists()) {

            // This is the only place voicePath is set. The submit check therefore passes only
            // after a recording has been found on disk.
            voicePath = path;  //语音路径
            sound_file.setVisibility(View.VISIBLE);
            txttime.setText(voice_time);
            // Each finished recording installs a fresh listener on the play control, replacing the
            // previous one.
            animView.setOnClickListener(new View.OnClickListener() {   //播放语音的按钮；
                @Override
                public void onClick(View view) {
                    if (animView!=null){
                        animView.setBackgroundResource(R.drawable.audio1_l);
                        animView = null;
                    }
                    // View.findViewById also matches the view itself, so the clicked control is
                    // found again and stored back into the field that was just nulled.
                    animView = view.findViewById(R.id.id_recoder_anim);
                    animView.setBackgroundResource(R.drawable.customer_audio_bg_l);
                    // The cast requires customer_audio_bg_l to be an animation-list drawable. Any
                    // other drawable type makes it throw.
                    final AnimationDrawable animation = (AnimationDrawable) animView.getBackground(); //动画开启
                    animation.start();

                    // Plays the fixed recording file. When playback ends, the completion callback
                    // stops the animation and restores the static icon on the current animView.
                    MediaManager.playSound(path, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            animation.stop();
                            animView.setBackgroundResource(R.drawable.audio1_l);
                        }
                    });
                }
            });


        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The shared MediaManager player follows this screen's lifecycle: it pauses in onPause,
        // resumes in onResume and is released in onDestroy.
        MediaManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaManager.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaManager.release();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button:
                // Only a logged-in user can submit. Otherwise the global ENTRY_ORDER flag is set
                // and LoginActivity is started without sending anything.
                if (AccountInfo.getInstance().isLogin()){

                    // These two are the on-screen labels and are used only for the empty checks.
                    // The times sent to the server come from the o_time and time fields set in
                    // setTime.
                    String  o_time = getTimeText.getText().toString().trim();
                    String  time   = outTimeText.getText().toString().trim();
                    String  o_addr = getAddrEdit.getText().toString().trim();
                    String  o_house= getPlateEdit.getText().toString().trim();
                    String  o_contact = getNameEdit.getText().toString().trim();
                    String  o_mobile  = getPhoneEdit.getText().toString().trim();

                    String  addr   = outAddrEdit.getText().toString().trim();
                    String  house= outPlateEdit.getText().toString().trim();
                    String  contact = outNameEdit.getText().toString().trim();
                    String  mobile  = outphoneEdit.getText().toString().trim();
                    String  intro   = requireEdit.getText().toString().trim();
                    // The fee is sent exactly as displayed, including the trailing currency sign,
                    // for example "34￥".
                    String  paotui_amount = moneyText.getText().toString().trim();
                    // The checks run in form order, and only the first empty field is reported in
                    // a toast.
                    if (o_time!=null && o_time.length()>0) {
                        if (time!=null && time.length()>0) {
                            if (o_addr!=null && o_addr.length()>0) {
                                if (o_house!=null && o_house.length()>0) {
                                    if (o_contact!=null && o_contact.length()>0) {
                                        if (o_mobile!=null && o_mobile.length()>0) {
                                            if (addr!=null && addr.length()>0) {
                                                if (house!=null && house.length()>0) {
                                                    if (contact!=null && contact.length()>0) {
                                                        if (mobile!=null && mobile.length()>0) {
                                                            if (intro!=null && intro.length()>0) {
                                                                if (paotui_amount!=null && paotui_amount.length()>0) {
                                                                    // After all text fields pass, the non-text inputs
                                                                    // are checked in this order: weight, both
                                                                    // coordinates, photo and recording.
                                                                    if (weight == 0){
                                                                        Toast.makeText(getApplicationContext(),"物重不能为空",Toast.LENGTH_SHORT).show();
                                                                    }else if (outlat ==0 || getlat==0){
                                                                        Toast.makeText(getApplicationContext(),"距离不能为空",Toast.LENGTH_SHORT).show();
                                                                    }else if (photoPath==null || photoPath.length()<=0) {
                                                                        Toast.makeText(getApplicationContext(), "图片不能为空", Toast.LENGTH_SHORT).show();
                                                                    }else if (voicePath==null || voicePath.length()<=0){
                                                                        Toast.makeText(getApplicationContext(),"语音不能为空",Toast.LENGTH_SHORT).show();
                                                                    }else{
                                                                        request("paotui/song",o_addr,o_house,o_contact,o_mobile,addr,house,contact,mobile,intro,paotui_amount);
                                                                    }

                                                                }else{
                                                                    Toast.makeText(getApplicationContext(),"跑腿费用不能为空",Toast.LENGTH_SHORT).show();
                                                                }
                                                            }else{
                                                                Toast.makeText(getApplicationContext(),"要求不能为空",Toast.LENGTH_SHORT).show();
                                                            }
                                                        }else{
                                                            Toast.makeText(getApplicationContext(),"送件联系人手机号不能为空",Toast.LENGTH_SHORT).show();
                                                        }
                                                    }else{
                                                        Toast.makeText(getApplicationContext(),"送件联系人不能为空",Toast.LENGTH_SHORT).show();
                                                    }
                                                }else{
                                                    Toast.makeText(getApplicationContext(),"送件门牌号不能为空",Toast.LENGTH_SHORT).show();
                                                }
                                            }else{
                                                Toast.makeText(getApplicationContext(),"送件地不能为空",Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(getApplicationContext(),"取件联系人手机号不能为空",Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        Toast.makeText(getApplicationContext(),"取件联系人不能为空",Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Toast.makeText(getApplicationContext(),"取件门牌号不能为空",Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getApplicationContext(),"取件地不能为空",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),"送件时间不能为空",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),"取件时间不能为空",Toast.LENGTH_SHORT).show();
                    }

                }else {
                    // The order is dropped on this tap. The user has to return and submit again
                    // after logging in.
                    Global.ENTRY_ORDER = true;
                    Intent i = new Intent(this, LoginActivity.class);
                    startActivity(i);
                }

                break;
            case R.id.title_back:
                finish();
                break;
            case R.id.addimage:
                // The picker is started in single-select mode with the camera shown. Its result
                // comes back under REQUEST_IMAGE with RESULT_OK.
                Intent intent = new Intent(SongActivity.this, MultiImageSelectorActivity.class);
                // 是否显示调用相机拍照
                intent.putExtra("show_camera", true);
                // 最大图片选择数量
                intent.putExtra("max_select_count", 1);
                // 设置模式 (单选)
                intent.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
                // 默认选择
                intent.putExtra("default_list", 1);
                startActivityForResult(intent, REQUEST_IMAGE);
                break;
            case R.id.get_addr_layout:   //取件地
                // Both map launches use request code 0. The "table" extra, "get" or "out", comes
                // back in the result and tells onActivityResult which end to fill in.
                Intent intent1 = new Intent(this,MapActivity.class);
                intent1.putExtra("table","get");
                intent1.putExtra("type","song");
                startActivityForResult(intent1, 0);

                break;
            case R.id.out_addr_layout: //送到
                Intent intent2 = new Intent(this,MapActivity.class);
                intent2.putExtra("table","out");
                intent2.putExtra("type","song");
                startActivityForResult(intent2, 0);
                break;
            case R.id.out_time_layout: //送到达时间
                // The "out" and "get" tags decide whether the confirmed time is stored in time or
                // in o_time.
                setTime(outTimeText,"out");
                break;
            case R.id.get_time_layout:
                setTime(getTimeText,"get");

                break;
            default:
                break;
        }
    }

    /**
     * Builds the order JSON from the form values plus the coordinate, time and voice-duration
     * fields. It posts that JSON together with the photo and recording files in one multipart
     * request.
     */
    private   void  request(final String api,String o_addr,String o_house,String o_contact,String o_mobile,String addr,String house,String contact,String mobile,String intro,String paotui_amount){
        RequestParams  params=new RequestParams(this);

        JSONObject jsonObject = new JSONObject();
        try {

            // o_time and time keep their default of 0 unless the matching time dialog was
            // confirmed.
            jsonObject.put("o_time",o_time);
            jsonObject.put("time",time);
            jsonObject.put("o_addr",o_addr);
            jsonObject.put("o_house",o_house);
            jsonObject.put("o_contact",o_contact);
            jsonObject.put("o_mobile",o_mobile);
            jsonObject.put("o_lng",getlng);
            jsonObject.put("o_lat",getlat);
            jsonObject.put("lng",outlng);
            jsonObject.put("lat",outlat);
            jsonObject.put("addr",addr);
            jsonObject.put("house",house);
            jsonObject.put("contact",contact);
            jsonObject.put("mobile",mobile);
            jsonObject.put("intro",intro);
            jsonObject.put("voice_time",voice_time);
            jsonObject.put("paotui_amount",paotui_amount);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jsonObject.toString();

        // These session values come from Global and travel as separate parameters alongside the
        // JSON data.
        params.put("CLIENT_VAR","1.0");
        params.put("CITY_ID", Global.city_id);
        params.put("CLIENT_API",Global.CUSTOM);
        params.put("TOKEN",Global.token);
        params.put("CLIENT_OS",Global.ANDROID);
        params.put("API",api);
        // The voice part is read from the fixed path field. voicePath only holds that same path
        // once a recording has been found.
        params.put("photo",new File(photoPath));
        params.put("voice",new File(path));
        params.put("data",data);
        // The loading overlay is dismissed in each branch of the callback: success,
        // server-reported failure and network failure.
        ProgressHUD.showLoadingMessage(SongActivity.this, "正在下单...", false);
        HttpRequest.post("https://shop.example/api.php",params,new BaseHttpRequestCallback<UploadResponse>() {
            @Override
            public void onSuccess(UploadResponse uploadResponse) {
                super.onSuccess(uploadResponse);
                // The server signals success only through a message equal to "success". Any other
                // message is appended to the failure toast.
                if (uploadResponse.message.equals("success")) {
                    ProgressHUD.dismiss();
                    Toast.makeText(getBaseContext(), "下单成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // A successful order opens RunOrderActivity and closes this screen.
                    intent.setClass(SongActivity.this, RunOrderActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ProgressHUD.dismiss();
                    Toast.makeText(getApplicationContext(), "下单失败" + uploadResponse.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, long networkSpeed, boolean done) {
            }
            @Override
            public void onFailure(int errorCode,String msg) {
                // Covers request-level failures. The overlay is dismissed and the form stays
                // filled in so the user can try again.
                super.onFailure(errorCode,msg);
                ProgressHUD.dismiss();
                Toast.makeText(getBaseContext(), "下单失败，请重新尝试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on the result code first, because MapActivity answers with its own
        // RESULT_ADDRESS code while the image picker answers with RESULT_OK.
        switch (resultCode) {
            case Activity.RESULT_OK:

                // Only the image request is handled under RESULT_OK. The map request code 0 is
                // never compared.
                if ( requestCode == REQUEST_IMAGE) {
                    // 获取返回的图片列表
                    mSelectPath = data.getStringArrayListExtra("select_result");

                    // Joins every returned path. With single-select mode the list holds one path,
                    // so photoPath ends up as that path.
                    StringBuilder sb = new StringBuilder();
                    for (String p : mSelectPath) {
                        sb.append(p);
                    }
                    photoPath = sb.toString();
                    // Shows a 100 by 100 thumbnail of the chosen image in the add-image slot.
                    Bitmap  bitmap = convertToBitmap(photoPath, 100, 100);
                    addimage.setImageBitmap(bitmap);

                }
                break;

            case MapActivity.RESULT_ADDRESS:
                Bundle  b = data.getExtras();

                // The "table" value sent with the map launch is echoed back. "out" fills in the
                // delivery end and any other value fills in the pickup end.
                if (b.getString("table").equals("out")){  //送件地址
                    outAddrEdit.setText(b.getString("Snippet"));    //点击地图返回的地址赋值给 送件地；
                    outlat = b.getDouble("lat");
                    outlng = b.getDouble("lng");

                    // Distance and fee are recomputed as soon as both latitudes are non-zero. If
                    // no weight has been entered yet, weight is 0 here and the price comes from
                    // distance alone.
                    if (outlat !=0 && getlat !=0){
                        dis = (int) Utils.Distance( getlat, getlng, outlat, outlng);
                        String  str = "";
                        if (dis==0){
                            str = "小于1千米";
                        } else{
                            DecimalFormat df = new DecimalFormat("0.00");
                            str = df.format(dis) +"千米";
                        }
                        distanceText.setText(str);
                        computeFee(weight,dis);
                    }
                } else {    //取件地址
                    getAddrEdit.setText(b.getString("Snippet"));
                    getlat = b.getDouble("lat");
                    getlng = b.getDouble("lng");
                    if (outlat !=0 && getlat !=0){
                        dis = (int) Utils.Distance( getlat, getlng, outlat, outlng);
                        String  str = "";
                        if (dis==0){
                            str = "小于1千米";
                        } else{
                            DecimalFormat df = new DecimalFormat("0.00");
                            str = df.format(dis) +"千米";
                        }
                        distanceText.setText(str);
                        computeFee(weight,dis);
                    }
                }

                break;
        }
    }

    /**
     * Labels the bar in steps of 10 above the floor. A floor of 19 gives 19, 29, 39, 49 and 59.
     */
    private void setSeekBar (int minFee ){
        one_number.setText(minFee+ "￥");
        two_number.setText(minFee + 10 + "￥");
        thre_number.setText(minFee + 20+ "￥");
        four_number.setText(minFee + 30+ "￥");
        five_number.setText(minFee + 40+ "￥");
    }

    /**
     * The lowest fee the user may pay. It is set from the start price when the config loads and
     * from each computeFee result, and the seek bar adds its offset on top of it.
     */
    private int minFee = 0;
    /**
     * Converts bar progress into the fee shown in moneyText, measured from the start price.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            System.out.println("start: => " + seekBar.getProgress());
        }

        @Override
        public void onProgressChanged(SeekBar seek, int progress,boolean user) {
            Log.d("123123123",""+minFee);
            // Until the price config has loaded the bar sets no fee.
            if (paotuiInfo == null) {
                return;
            }
            // The computed price in minFee is a floor, which the bar shows at the start price.
            // Dragging to or below that snaps the bar back and shows exactly that price, so the
            // fee can only be raised.
            if (seek.getProgress() <= Integer.parseInt(paotuiInfo.start_price)){
                seek.setProgress(Integer.parseInt(paotuiInfo.start_price));
                moneyText.setText(minFee+ "￥");
            } else {
                // Above the floor the fee is the floor plus the bar's progress minus the start
                // price. With start price 10, a floor of 19 and progress 25 this shows 19 + 25 -
                // 10 = 34￥.
                moneyText.setText(minFee + progress -Integer.parseInt(paotuiInfo.start_price)+ "￥");
            }
        }
    };

    /**
     * Decodes in two passes. The first reads only the image size, and the second decodes with a
     * sample size that shrinks large images before they are scaled to exactly w by h.
     */
    public Bitmap convertToBitmap(String path, int w, int h) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // 设置为ture只获取图片大小
        opts.inJustDecodeBounds = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // 返回为空
        BitmapFactory.decodeFile(path, opts);
        // outWidth and outHeight are filled by the bounds-only decode above. No pixels have been
        // loaded at this point.
        int width = opts.outWidth;
        int height = opts.outHeight;
        float scaleWidth = 0.0f;
        float scaleHeight = 0.0f;
        // Images no larger than the target keep a scale of 0.
        if (width > w || height > h) {
            // 缩放
            scaleWidth = ((float) width) / w;
            scaleHeight = ((float) height) / h;
        }
        opts.inJustDecodeBounds = false;
        // The larger ratio drives the sampling. For example, a 4000 by 3000 image into 100 by 100
        // gives ratios 40 and 30, so 40 is used.
        float scale = Math.max(scaleWidth, scaleHeight);
        // The float is truncated to int. BitmapFactory treats any value of 1 or less as no
        // subsampling and rounds larger values down to a power of two, so 40 decodes at one
        // thirty-second of the size.
        opts.inSampleSize = (int) scale;
        WeakReference<Bitmap> weak = new WeakReference<Bitmap>(
                BitmapFactory.decodeFile(path, opts));
        // Stretches to exactly w by h, so the image's aspect ratio is not kept.
        return Bitmap.createScaledBitmap(weak.get(), w, h, true);
    }
    /**
     * Shows a dialog with three wheels for day, hour and minute. On confirm, it writes a seconds
     * value into o_time or time, depending on type, and puts a readable label into textView.
     */
    private void setTime(final TextView textView,final String type) {
        List<String> dayContent = new ArrayList<String>();
        dayContent.add("今天");
        dayContent.add("明天");
        dayContent.add("后天");
        Calendar calendar = Calendar.getInstance();
        int hour12 = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        List<String> hourContent = new ArrayList<String>();
        // Two-digit labels, "00" to "23" for hours and "00" to "59" for minutes.
        for (int i = 0; i < 24; i++) {
            if (i < 10)
                hourContent.add("0" + i);
            else
                hourContent.add("" + i);
        }

        List<String> minuteContent = new ArrayList<String>();
        for (int i = 0; i < 60; i++) {
            if (i < 10)
                minuteContent.add("0" + i);
            else
                minuteContent.add("" + i);
        }


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker, null);

        final CycleWheelView dayWheel = (CycleWheelView) view.findViewById(R.id.cycleWheelView);
        final CycleWheelView hourWheel = (CycleWheelView) view.findViewById(R.id.cycleWheelView1);
        final CycleWheelView minuteWheel = (CycleWheelView) view.findViewById(R.id.cycleWheelView2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 设置对话框的布局
        builder.setView(view);
        //设置样式
        dayWheel.setLabels(dayContent);
        // A failure to set the wheel size is only logged, and the dialog is still shown.
        try {
            dayWheel.setWheelSize(3);
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
        hourWheel.setLabels(hourContent);
        try {
            hourWheel.setWheelSize(3);
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
        minuteWheel.setLabels(minuteContent);
        try {
            minuteWheel.setWheelSize(3);
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }

        // All three wheels start at index 0, so the dialog always opens on today at 00:00,
        // whatever the current time is.
        dayWheel.setCycleEnable(true);
        dayWheel.setSelection(0);
        dayWheel.setAlphaGradual(0.6f);
        dayWheel.setDivider(Color.parseColor("#abcdef"), 2);
        dayWheel.setSolid(Color.WHITE, Color.WHITE);
        dayWheel.setLabelColor(Color.BLUE);
        dayWheel.setLabelSelectColor(Color.RED);
        dayWheel.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                Log.d("test", label);
            }
        });

        hourWheel.setCycleEnable(true);
        hourWheel.setSelection(0);
        hourWheel.setAlphaGradual(0.6f);
        hourWheel.setDivider(Color.parseColor("#abcdef"), 2);
        hourWheel.setSolid(Color.WHITE, Color.WHITE);
        hourWheel.setLabelColor(Color.BLUE);
        hourWheel.setLabelSelectColor(Color.RED);
        hourWheel.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                Log.d("test", label);
            }
        });

        minuteWheel.setCycleEnable(true);
        minuteWheel.setSelection(0);
        minuteWheel.setAlphaGradual(0.6f);
        minuteWheel.setDivider(Color.parseColor("#abcdef"), 2);
        minuteWheel.setSolid(Color.WHITE, Color.WHITE);
        minuteWheel.setLabelColor(Color.BLUE);
        minuteWheel.setLabelSelectColor(Color.RED);
        minuteWheel.setOnWheelItemSelectedListener(new CycleWheelView.WheelItemSelectedListener() {
            @Override
            public void onItemSelected(int position, String label) {
                Log.d("test", label);
            }
        });


        // Builds today's date with the chosen hour and minute, converts it to a number, and then
        // shifts it by whole days for the later choices.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String day = dayWheel.getSelectLabel();
                String hour = hourWheel.getSelectLabel();
                String minut = minuteWheel.getSelectLabel();

                String  d = null;
                long t =0;
                //获取当前时间
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                // Calendar months start at 0, so one is added to get the calendar month.
                int month = calendar.get(Calendar.MONTH)+1;
                int curDay = calendar.get(Calendar.DAY_OF_MONTH);

                // The month and day are not zero-padded, so March is written as 3. The string is
                // then parsed with the "yyyy-MM-dd HH:mm" pattern.
                String now = year+"-"+month+"-"+curDay+" "+hour+":"+minut;
                String nowd = day+" "+hour+":"+minut;
                System.out.println("now-->"+now);
                // The converted text is parsed as a long below, so convertTime must return a plain
                // number string, or parseLong throws.
                now =Utils.convertTime(now,"yyyy-MM-dd HH:mm");
                System.out.println("now-->"+now);
                if(day.equals("今天")){
                    t = Long.parseLong(now);
                    System.out.println("today-->"+t);
                }else if(day.equals("明天")){
                    // Adding 86400 per day treats the value as seconds. Tomorrow is today's value
                    // plus 86400, and the day after is plus 172800.
                    t = Long.parseLong(now)+86400;
                    System.out.println("nowl-->"+t);
                    d = Utils.convertDate(t,"yyyy-MM-dd HH:mm");
                    System.out.println("nowd-->" + d);
                }else if(day.equals("后天")){
                    t = Long.parseLong(now)+86400*2;
                    System.out.println("nowl-->"+t);
                    d = Utils.convertDate(t,"yyyy-MM-dd HH:mm");
                    System.out.println("nowd-->" + d);
                }
                // Any other type leaves both fields unchanged, although the label is still
                // updated.
                if(type.equals("get")){
                    o_time = t;
                    System.out.println("ssss-->" + o_time);
                }else if (type.equals("out")) {
                    time = t;
                    System.out.println("ssss-->"+time);
                }
                // The label shows the relative day word with the time, not the absolute date held
                // in t.
                textView.setText(nowd);
                dialog.cancel();
            }
        });
        // Cancelling leaves the earlier value and label in place.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }

        });
        builder.show();
    }
    /**
     * Seconds values from the confirmed time dialogs. They are sent as o_time and time in the
     * order JSON and stay 0 until a dialog is confirmed.
     */
    long  o_time;  //取件时间
    long  time;   //送件时间


    /**
     * Formats a seconds timestamp as "HH:mm" in the default time zone. Characters 11 to 15 of
     * "yyyy-MM-dd HH:mm:ss" are exactly the hour and minute. Any exception makes it return null.
     */
    public  static String getTime(int datetime){

        String  time = null;
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Timestamp t = new Timestamp(secondsToMillis(datetime));
            String time1 = s.format(t);

            time = time1.substring(11, 16);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }
    /**
     * Widens to long before multiplying. A value such as 2000000000 seconds times 1000 is far
     * outside the int range.
     */
    public static long secondsToMillis(int i) {
        long result = i;
        // The multiplication is done on the long, so it cannot wrap for any int input.
        result *= 1000L;
        return result;
    }

    /**
     * The fee is the start price plus a charge for each unit of weight over start_kg and each unit
     * of distance over start_km. For example, with start price 10, start_kg 5 at 2 per kg,
     * start_km 3 at 1 per km, 7 kg and distance 8, the fee is 10 + 2*2 + 5*1 = 19.
     */
    public int computeFee(int x,int y){//公斤数，距离
        // Until paotuiInfo holds the server config no price is shown. All four config values must
        // be integer strings, or this throws.
        if (paotuiInfo == null) {
            return 0;
        }
        // The config fields are strings, and parsing them again on every call keeps this method
        // dependent on the current paotuiInfo.
        int sk = Integer.parseInt(paotuiInfo.start_kg);
        int k_price = Integer.parseInt(paotuiInfo.addkg_price);
        int sk_m = Integer.parseInt(paotuiInfo.start_km);
        int k_price_m = Integer.parseInt(paotuiInfo.addkm_price);

        int price ;
        int s ;
        int m;
        // Amounts at or below the start allowance add nothing, so inputs of 0 give just the start
        // price.
        if(x-sk>0){
            s = (x-sk)*k_price;
        }else{
          s=0;
        }
        if(y-sk_m>0){

            m = (y-sk_m)*k_price_m;
        }else{
            m=0;
        }
        // Integer arithmetic throughout. Very large weights or distances can exceed the int range.
        price = Integer.parseInt(paotuiInfo.start_price)+ s + m;
        moneyText.setText(price+"￥");
        // The bar's position is not moved here. The shown fee stays at the new floor until the bar
        // is dragged again.
        setSeekBar(price);
        minFee=price;
        System.out.println("计算结果： " + price);
        return price;
    }

    /**
     * Fetches the price formula config for the current city and session. On success it stores the
     * config, places the bar at the start price and shows the first price.
     */
    private void requestPaoTuiData() {
        ApiModule.apiService().requestData("paotui/price_formula_config", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // An error of "0" means success. On any other value paotuiInfo stays null, and
                // no price is shown.
                if (jhRepo.error.equals("0")) {

                    // From this point on, computeFee and the seek bar listener stop returning
                    // early.
                    paotuiInfo = jhRepo.data.cfg;
                    Log.d("123123123", paotuiInfo.start_price);
                    // The bar starts at the start price and this becomes the first floor.
                    // computeFee(0, 0) then shows just the start price when the start allowances are
                    // not negative.
                    seekBar.setProgress(Integer.parseInt(paotuiInfo.start_price));
                    minFee = Integer.parseInt(paotuiInfo.start_price);
                    setSeekBar(minFee);
                    computeFee(0, 0);

                } else {
                    // On a non-zero error the bar stays inert and no price is computed, so the fee
                    // text keeps its layout value.
                    Log.d("123123123", "errorrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure is only logged, and it leaves paotuiInfo null just as a server
                // error does.
                Log.e("++++++++", "errorrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr=" + error.getMessage());
            }
        });
    }

}
