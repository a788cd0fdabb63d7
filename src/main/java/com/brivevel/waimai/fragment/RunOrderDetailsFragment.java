/*
 * Shows one errand order, fetched by its id from the "paotui/detail" endpoint, and lets the user
 * pay for it or cancel it. The id passes from the constructor through the fragment arguments into
 * onCreateView, where initView binds the views and the pull-to-refresh handler. onResume, a
 * pull-down and a successful cancel all call requestRunOrderDetailData. Its success callback fills
 * the views and sets the photo, voice and pay listeners, each holding that response's data. The
 * cancel link opens a confirm dialog that calls requestCancle, which reloads the details when the
 * server accepts.
 */
package com.brivevel.waimai.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.brivevel.waimai.R;
import com.renvoria.waimai.activity.PhotoViewActivity;
import com.brivevel.waimai.activity.RunOrderPayActivity;
import com.renvoria.waimai.dialog.ConfirmDialog;
import com.renvoria.waimai.model.DataInfos;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.NetMediaManager;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RunOrderDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Replaced by the response's order on every successful detail load; starts as an empty Order
     * so the field is never null before then.
     */
    Order order =new Order();
    private TextView mTakeAddressTv,mTakeHouseTv,mTakeTimeTv,mTakePhoneTv,mTakeContactorTv,mTakeMessageTv;
    private TextView mReceiveAddressTv,mReceiveHouseTv,mReceiveTimeTv,mReceivePhoneTv,mReceiveContactorTv,mReceiveMessageTv;
    private TextView mRunContentTv,mRunMoneyTv,mGuaranteeTv,mTotalMoney,mVoiceTimeTv;
    private TextView mRunOrderNumOneTv,mRunOrderNumTwoTv;
    private TextView mOrderTimeTv;
    private TextView mPayTipsTv;
    private TextView mRunOrderStatus;
    /**
     * Used only for the toasts in requestCancle; onCreateView overwrites the constructor's value
     * with the application context.
     */
    private Context context;
    private LinearLayout mTakeLl,mRunContentLl,mNamePhoneLl,mHouseTimeLl,mBottomLl;
    /**
     * Sent as "paotui_id" in both the detail and the cancel request bodies.
     */
    private String run_id;
    private LinearLayout sound_file;
    private ImageView mPhotoIv;
    private Button mConfirmBtn;
    private TextView mExitOrderTv;
    PullToRefreshScrollView scrollView;
    /**
     * The voice animation view; the voice click handler resets its background, clears it and looks
     * it up again on every tap.
     */
    private View animView;
    public RunOrderDetailsFragment() {
    }
    /**
     * The context passed in here is the one used for the toasts after a cancel request. run_id is
     * also kept in the arguments, which a fragment recreated by the system gets back.
     */
    public RunOrderDetailsFragment(Context context, String run_id) {
        this.context = context;
        this.run_id = run_id;
        Bundle args = new Bundle();
        args.putString("paotui_id", run_id);
        setArguments(args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The id is read from the arguments, so a fragment built with the no-argument constructor
        // needs arguments set before it is shown, or getArguments() returns null here.
        run_id = getArguments().getString("paotui_id");
        context = getActivity().getApplicationContext();
        // Inflated without a parent, so layout parameters on the layout's root element are not
        // applied from a container.
        View view = inflater.inflate(R.layout.fragment_run_order_details, null);
        initView(view);
        return view;
    }
    private void initView(View view) {
        mTakeMessageTv = (TextView) view.findViewById(R.id.tv_take_message);
        mReceiveMessageTv = (TextView) view.findViewById(R.id.tv_receive_message);
        mTakeContactorTv = (TextView)view.findViewById(R.id.tv_contact_name_one);
        mReceiveContactorTv = (TextView) view.findViewById(R.id.tv_contact_name_two);
        mTakePhoneTv = (TextView) view.findViewById(R.id.tv_contact_phone_one);
        mReceivePhoneTv = (TextView) view.findViewById(R.id.tv_contact_phone_two);
        mTakeAddressTv = (TextView) view.findViewById(R.id.tv_take_address);
        mReceiveAddressTv = (TextView) view.findViewById(R.id.tv_receive_address);
        mTakeHouseTv = (TextView) view.findViewById(R.id.tv_take_house);
        mReceiveHouseTv = (TextView) view.findViewById(R.id.tv_receive_house);
        mTakeTimeTv = (TextView) view.findViewById(R.id.tv_take_time);
        mReceiveTimeTv = (TextView) view.findViewById(R.id.tv_receive_time);
        mRunOrderNumOneTv = (TextView) view.findViewById(R.id.tv_run_order_number);
        mRunOrderNumTwoTv = (TextView) view.findViewById(R.id.tv_run_order_number_two);

        mTakeLl =  (LinearLayout) view.findViewById(R.id.ll_take);
        mNamePhoneLl =  (LinearLayout) view.findViewById(R.id.ll_name_phone);
        mHouseTimeLl =  (LinearLayout) view.findViewById(R.id.ll_house_time);
        mRunContentTv =  (TextView) view.findViewById(R.id.tv_run_content);
        mPhotoIv = (ImageView) view.findViewById(R.id.iv_photo);
        sound_file = (LinearLayout) view.findViewById(R.id.yuying);
        animView = view.findViewById(R.id.run_recoder_anim);
        mVoiceTimeTv = (TextView) view.findViewById(R.id.tv_voice_time);
        mRunMoneyTv = (TextView) view.findViewById(R.id.tv_run_money);
        mGuaranteeTv = (TextView) view.findViewById(R.id.tv_guarantee_money);
        mTotalMoney = (TextView) view.findViewById(R.id.tv_total_money);
        mConfirmBtn = (Button) view.findViewById(R.id.confirm_btn);
        mRunOrderStatus = (TextView) view.findViewById(R.id.run_details_status);
        mExitOrderTv = (TextView) view.findViewById(R.id.details_exit_order);
        mRunContentLl = (LinearLayout) view.findViewById(R.id.ll_details_content);
        mBottomLl = (LinearLayout) view.findViewById(R.id.ll_bottom);
        mPayTipsTv = (TextView) view.findViewById(R.id.run_details_tip);
        mOrderTimeTv = (TextView) view.findViewById(R.id.run_details_time);
        scrollView = (PullToRefreshScrollView) view.findViewById(R.id.scrollView);
        // The cancel link is the only view routed to this fragment's onClick; the photo, voice and
        // pay listeners are set later, inside the detail success callback.
        mExitOrderTv.setOnClickListener(this);
        // PULL_FROM_START means only a pull down at the top of the scroll view starts a refresh.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The label shows date and time in abbreviated form and is set before the request
                // starts, so it marks when the refresh began.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                requestRunOrderDetailData("paotui/detail", run_id); // 下拉刷新
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes a return from the pay screen show the server's current
        // status and button state.
        requestRunOrderDetailData("paotui/detail", run_id);
    }
    private void requestRunOrderDetailData(String api, String run_id) {
        // Both the success and the failure callbacks dismiss this HUD, so every request path ends
        // with it hidden.
        ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsJson = obj.toString();
        // The endpoint is passed in as api, and the remaining arguments send the client type,
        // platform, version, login token and city id from Global along with the JSON body.
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, paramsJson, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                // Ends the pull-to-refresh spinner whether this call came from a pull, onResume or
                // a cancel.
                scrollView.onRefreshComplete();
                // The cookie string is captured only the first time, while the shared store is
                // still null; later responses never replace it.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                // Only an error of "0" updates the screen; any other value leaves the views as
                // they were and shows no message.
                if(jhRepo.error.equals("0")){
                    order = jhRepo.data.order;
                    mRunContentLl.setVisibility(View.VISIBLE);
                    mBottomLl.setVisibility(View.VISIBLE);
                    final DataInfos dataInfos = jhRepo.data;
                    mRunOrderStatus.setText(dataInfos.order_status_label);
                    mPayTipsTv.setText(dataInfos.pay_label);
                    mOrderTimeTv.setText("("+Utils.convertDate(dataInfos.dateline, "yyyy-MM-dd HH:mm")+"下单)");
                    // The cancel link appears only for order_status "0" with pay_status "0" or
                    // "1"; every other combination hides it.
                    if(dataInfos.order_status.equals("0") && (dataInfos.pay_status.equals("0")|| dataInfos.pay_status.equals("1"))){
                        mExitOrderTv.setVisibility(View.VISIBLE);
                    }else{
                        mExitOrderTv.setVisibility(View.GONE);
                    }
                    // For "buy" orders, the take block is shown only when o_lat is non-empty, and
                    // then only its contact text is set while the name/phone and house/time rows
                    // are hidden. Both order-number views show the same paotui_id.
                    if (dataInfos.type.equals("buy")) {
                        mTakeMessageTv.setText("购货信息");
                        mReceiveMessageTv.setText("收货信息");
                        mRunOrderNumOneTv.setText("订单号"+dataInfos.paotui_id);
                        mRunOrderNumTwoTv.setText("订单号"+dataInfos.paotui_id);
                        if (!Utils.isEmpty(dataInfos.o_lat)) {
                            mTakeLl.setVisibility(View.VISIBLE);
                            mTakeContactorTv.setText(dataInfos.contact);
                            mNamePhoneLl.setVisibility(View.GONE);
                            mHouseTimeLl.setVisibility(View.GONE);
                            String receiveTime = Utils.convertDate(dataInfos.time, "yyyy-MM-dd HH:mm");
                            mReceiveTimeTv.setText(receiveTime);
                        } else {
                            mTakeLl.setVisibility(View.GONE);
                        }
                    } else {
                        // Any type other than "buy" always shows the take block and fills the
                        // pickup (o_ prefixed) and delivery fields side by side.
                        mRunOrderNumOneTv.setText("订单号"+dataInfos.paotui_id);
                        mRunOrderNumTwoTv.setText("订单号"+dataInfos.paotui_id);
                        mTakeLl.setVisibility(View.VISIBLE);
                        mTakeMessageTv.setText("取货信息");
                        mReceiveMessageTv.setText("收货信息");
                        mTakeContactorTv.setText(dataInfos.o_contact);
                        mReceiveContactorTv.setText(dataInfos.contact);
                        mTakePhoneTv.setText(dataInfos.o_mobile);
                        mReceivePhoneTv.setText(dataInfos.mobile);
                        mTakeAddressTv.setText(dataInfos.o_addr);
                        mReceiveAddressTv.setText(dataInfos.addr);
                        mTakeHouseTv.setText(dataInfos.o_house);
                        mReceiveHouseTv.setText(dataInfos.house);
                        // Both timestamps go through the same "yyyy-MM-dd HH:mm" format used for
                        // the order time.
                        String getTime =Utils.convertDate(dataInfos.o_time, "yyyy-MM-dd HH:mm");
                        mTakeTimeTv.setText(getTime);
                        String receiveTime =Utils.convertDate(dataInfos.time, "yyyy-MM-dd HH:mm");
                        mReceiveTimeTv.setText(receiveTime);
                    }
                    mRunContentTv.setText(dataInfos.intro);
                    // The image loads only when a photo name exists; the click listener below is
                    // set anyway but checks the name again before opening the viewer.
                    if(!Utils.isEmpty(dataInfos.photo)){
                        Utils.displayImage("http://waimai.example/attachs/"+dataInfos.photo,mPhotoIv);
                    }
                    // Each successful load sets a new listener, so a tap always uses the data from
                    // the most recent response.
                    mPhotoIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!Utils.isEmpty(dataInfos.photo)){
                                Intent intent = new Intent(getContext(), PhotoViewActivity.class);
                                intent.putExtra("photo",dataInfos.photo);
                                getContext().startActivity(intent);
                            }
                        }
                    });
                    // With no voice, the row is hidden and its time reads "(无)"; with one, the
                    // time shows as seconds, e.g. a voice_time of "12" gives "12s".
                    if(!Utils.isEmpty(dataInfos.voice)) {
                        sound_file.setVisibility(View.VISIBLE);
                        mVoiceTimeTv.setText(dataInfos.voice_time+"s");
                    }else{
                        sound_file.setVisibility(View.GONE);
                        mVoiceTimeTv.setText("(无)");
                    }
                    sound_file.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Puts the previous animation view back on its static frame before a
                            // new playback starts its animation.
                            if(animView != null){
                                animView.setBackgroundResource(R.drawable.audio1_r);
                                animView = null;
                            }
                            // v is the voice row itself, so this looks up the same animation view
                            // inside it.
                            animView = v.findViewById(R.id.run_recoder_anim);
                            animView.setBackgroundResource(R.drawable.customer_audio_bg_r);
                            AnimationDrawable animation = (AnimationDrawable)
                                    animView.getBackground();
                            animation.start();
                            // The row stays unclickable until playback completes, so taps during
                            // playback cannot start a second one.
                            sound_file.setClickable(false);
                            NetMediaManager.playSound("http://waimai.example/attachs/" + dataInfos.voice,new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            // Completion puts the static frame back and makes the
                                            // row tappable again.
                                            animView.setBackgroundResource(R.drawable.audio1_r);
                                            sound_file.setClickable(true);
                                        }
                                    });
                        }
                    });
                    // Each amount label is set only when the server sent a value; otherwise it
                    // keeps its earlier text.
                    if(!Utils.isEmpty(dataInfos.paotui_amount)){
                        mRunMoneyTv.setText("￥"+dataInfos.paotui_amount);
                    }
                    if(!Utils.isEmpty(dataInfos.danbao_amount)){
                        mGuaranteeTv.setText("￥"+dataInfos.danbao_amount);
                    }
                    // Both amounts are parsed even when the lines above skipped showing them; an
                    // empty one counts as 0. Example: "8.5" + "20" gives 28.5, shown as "￥28.5".
                    final Double totalMoney =  Double.parseDouble(Utils.isEmpty(dataInfos.paotui_amount) ? "0" : dataInfos.paotui_amount)+Double.parseDouble(Utils.isEmpty(dataInfos.danbao_amount) ? "0" : dataInfos.danbao_amount);
                    mTotalMoney.setText("￥"+totalMoney);
                    // order_status "0" with pay_status "0" shows the full-payment button;
                    // order_status "5" on a "buy" order shows the balance-payment button; all
                    // other cases hide it.
                    if(dataInfos.order_status.equals("0") && dataInfos.pay_status.equals("0")){
                        mConfirmBtn.setVisibility(View.VISIBLE);
                        mConfirmBtn.setText("去支付");
                    }else if(dataInfos.order_status.equals("5") && dataInfos.type.equals("buy")){
                        mConfirmBtn.setVisibility(View.VISIBLE);
                        mConfirmBtn.setText("支付尾款");
                    }else{
                        mConfirmBtn.setVisibility(View.GONE);
                    }
                    mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click re-checks the same conditions that chose the button's
                            // visibility, so each visible state opens its matching payment mode.
                            if(dataInfos.order_status.equals("0") && dataInfos.pay_status.equals("0")){
                                Intent intent = new Intent(getContext(), RunOrderPayActivity.class);
                                intent.putExtra("type","total");
                                // The total from above is passed as a Double extra, e.g. 28.5 for
                                // amounts "8.5" and "20".
                                intent.putExtra("total_price",totalMoney);
                                intent.putExtra("paotui_id",dataInfos.paotui_id);
                                startActivity(intent);
                            }else if(dataInfos.order_status.equals("5") && dataInfos.type.equals("buy")){
                                Intent intent = new Intent(getContext(), RunOrderPayActivity.class);
                                // The balance is the settled amount minus the guarantee already
                                // paid; e.g. jiesuan_amount "30" and danbao_amount "20" give 10.0.
                                Double extraMoney =  Double.parseDouble(dataInfos.jiesuan_amount)-Double.parseDouble(dataInfos.danbao_amount);
                                intent.putExtra("type","extra");
                                intent.putExtra("extra_price", extraMoney);
                                intent.putExtra("paotui_id",dataInfos.paotui_id);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
            @Override
            public void failure(RetrofitError error) {
                // A network failure only logs, stops the spinner and hides the HUD; the user sees
                // no message and the views keep their previous content.
                Log.e("++++RetrofitError+++", "" + error);
                scrollView.onRefreshComplete();
                ProgressHUD.dismiss();
            }
        });
    }
    /**
     * Sends the same "paotui_id" body as the detail request, but to the "paotui/cancel" endpoint.
     */
    private void requestCancle() {
        ProgressHUD.showLoadingMessage(getActivity(), "正在取消订单...", false);
        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String paramsJson = obj.toString();
        ApiModule.apiService().requestNeedData("paotui/cancel", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, paramsJson, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                // On success, shows a toast and reloads the details, which hides the cancel link
                // once the status no longer qualifies.
                if(jhRepo.error.equals("0")){
                    Toast.makeText(context, "退单成功", Toast.LENGTH_SHORT).show();
                    requestRunOrderDetailData("paotui/detail", run_id);
                }else{
                    // On a rejected cancel, the server's message is shown and the details are not
                    // reloaded.
                    Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void failure(RetrofitError error) {
                // Cancel failures are logged and end the HUD without a toast.
                Log.e("++++RetrofitError+++", "" + error);
                ProgressHUD.dismiss();
            }
        });
    }
    @Override
    public void onClick(View v) {
        // Only the cancel link's id is handled; clicks from any other view reaching here do
        // nothing.
        switch (v.getId()) {
            case R.id.details_exit_order:
                cancleOrderDialog("温馨提示","您确定要取消订单吗？");
                break;
        }
    }
    /**
     * Builds a two-button confirm dialog with the given caption and message; only the positive
     * button sends the cancel request.
     */
    public void cancleOrderDialog(String title,String content){
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setCaption(title);
        dialog.setMessage(content);
        // The negative button just closes the dialog and leaves the order unchanged.
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming starts the cancel request; its own HUD covers the wait for the
                // server.
                requestCancle();
            }
        });

        dialog.show();
    }


}
