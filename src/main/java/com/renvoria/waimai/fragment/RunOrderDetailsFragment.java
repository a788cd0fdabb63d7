/*
 * Shows one errand order's details on a pull-to-refresh screen and lets the customer pay for it or
 * cancel it. The order id is posted as JSON to the detail endpoint each time the fragment resumes
 * and each time the user pulls down. The success callback fills every view from the returned data
 * and rebinds the photo, voice and pay-button listeners, so each listener uses that response's
 * data. Cancelling goes through a confirm dialog, posts to the cancel endpoint and reloads the
 * details if it succeeds. Both requests show a loading HUD and save the response cookie in a
 * shared application field if none is stored yet.
 */
package com.renvoria.waimai.fragment;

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
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.PhotoViewActivity;
import com.renvoria.waimai.activity.RunOrderPayActivity;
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

/**
 * Acts as its own click listener, but it is registered only on the cancel-order text, so onClick
 * handles that single id.
 */
public class RunOrderDetailsFragment extends Fragment implements View.OnClickListener{

    /**
     * Found in initView and found again inside the voice row on each click. It is set to null for
     * a moment before being looked up again, and the playback completion listener reads it.
     */
    private View animView;

    private LinearLayout sound_file;

    private ImageView mPhotoIv;

    private LinearLayout mTakeLl;
    private LinearLayout mNamePhoneLl;
    private LinearLayout mHouseTimeLl;
    private TextView mTakeMessageTv;
    private TextView mReceiveMessageTv;
    private TextView mTakeContactorTv;
    private TextView mReceiveContactorTv;
    private TextView mTakePhoneTv;
    private TextView mReceivePhoneTv;
    private TextView mTakeAddressTv;
    private TextView mReceiveAddressTv;
    private TextView mTakeHouseTv;
    private TextView mReceiveHouseTv;
    private TextView mTakeTimeTv;
    private TextView mReceiveTimeTv;
    private TextView mRunOrderNumOneTv;
    private TextView mRunOrderNumTwoTv;
    private TextView mRunContentTv;
    private TextView mVoiceTimeTv;
    private TextView mRunMoneyTv;
    private TextView mGuaranteeTv;
    private TextView mTotalMoney;
    private Button mConfirmBtn;
    private TextView mRunOrderStatus;
    private TextView mExitOrderTv;
    private LinearLayout mRunContentLl;
    private LinearLayout mBottomLl;
    private TextView mPayTipsTv;
    private TextView mOrderTimeTv;

    /**
     * Replaced by the order object from each successful detail response.
     */
    Order order = new Order();

    PullToRefreshScrollView scrollView;

    private Context context;

    /**
     * Sent as paotui_id by both the detail and the cancel requests, and read back from the
     * arguments in onCreateView.
     */
    private String run_id;

    /**
     * The system uses this empty constructor when it recreates the fragment. In that case run_id
     * and context come only from the arguments and the activity in onCreateView.
     */
    public RunOrderDetailsFragment() {
    }

    /**
     * The context is kept for the toasts in requestCancle. run_id is sent as paotui_id by both
     * requests; it is also kept in the arguments, which a fragment recreated by the system gets
     * back.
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
        // Reading the id from the arguments instead of trusting the field covers a fragment
        // recreated through the empty constructor, whose fields start out null.
        run_id = getArguments().getString("paotui_id");
        // Overwrites any context given to the constructor. The cancel toasts use this application
        // context, so they do not hold on to the activity.
        context = getActivity().getApplicationContext();
        // Inflated with no parent, so the view is not attached here and the caller gets it back to
        // attach.
        View view = inflater.inflate(R.layout.fragment_run_order_details, null);
        initView(view);
        return view;
    }

    private void initView(View view) {

        mTakeMessageTv = (TextView) view.findViewById(R.id.tv_take_message);
        mReceiveMessageTv = (TextView) view.findViewById(R.id.tv_receive_message);
        mTakeContactorTv = (TextView) view.findViewById(R.id.tv_contact_name_one);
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
        mTakeLl = (LinearLayout) view.findViewById(R.id.ll_take);
        mNamePhoneLl = (LinearLayout) view.findViewById(R.id.ll_name_phone);
        mHouseTimeLl = (LinearLayout) view.findViewById(R.id.ll_house_time);

        mRunContentTv = (TextView) view.findViewById(R.id.tv_run_content);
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

        mExitOrderTv.setOnClickListener(this);

        // Only pulling down from the top starts a refresh; the list cannot load more from the
        // bottom.
        scrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Builds an abbreviated date-and-time label for "now", shown as the last-updated
                // text under the pull header.
                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Uses the same request as onResume. Both its success and failure callbacks call
                // onRefreshComplete, so the pull header always collapses.
                requestRunOrderDetailData("paotui/detail", run_id);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the fragment resumes, for example when the user returns from the pay
        // activity. That way the status, the cancel link and the pay button match the server's
        // current state.
        requestRunOrderDetailData("paotui/detail", run_id);
    }

    private void requestRunOrderDetailData(String api, String run_id) {
        // The HUD stays up until the success or failure callback dismisses it.
        ProgressHUD.showLoadingMessage(getActivity(), "正在加载数据...", false);
        JSONObject obj = new JSONObject();
        try {
            // If put fails, the body is sent as an empty JSON object.
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();

        // The JSON string is the request payload. The client type, platform, version, token and
        // city come from the shared Global values.
        ApiModule.apiService().requestNeedData(api, Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(final JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                // Called even when the request came from onResume rather than a pull. The pull
                // view simply has no refresh in progress then.
                scrollView.onRefreshComplete();
                // The cookie is saved only while none is stored, so later responses never replace
                // it.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                // Any error code other than "0" leaves every view as it was and shows no message.
                if (jhRepo.error.equals("0")) {
                    order = jhRepo.data.order;
                    // The content and bottom bars are shown only after a successful load.
                    mRunContentLl.setVisibility(View.VISIBLE);
                    mBottomLl.setVisibility(View.VISIBLE);
                    final DataInfos dataInfos = jhRepo.data;
                    mRunOrderStatus.setText(dataInfos.order_status_label);

                    mPayTipsTv.setText(dataInfos.pay_label);
                    mOrderTimeTv.setText("(" + Utils.convertDate(dataInfos.dateline, "yyyy-MM-dd HH:mm") + "下单)");

                    // The cancel link is shown only for order status "0" with pay status "0" or
                    // "1"; every other combination hides it.
                    if (dataInfos.order_status.equals("0") && (dataInfos.pay_status.equals("0") || dataInfos.pay_status.equals("1"))) {
                        mExitOrderTv.setVisibility(View.VISIBLE);
                    } else {
                        mExitOrderTv.setVisibility(View.GONE);
                    }

                    // For "buy" orders the pickup block appears only when o_lat is non-empty. Only
                    // the contact and the delivery time are filled in, and the name/phone and
                    // house/time rows are hidden.
                    if (dataInfos.type.equals("buy")) {
                        mTakeMessageTv.setText("购货信息");
                        mReceiveMessageTv.setText("收货信息");
                        mRunOrderNumOneTv.setText("订单号" + dataInfos.paotui_id);
                        mRunOrderNumTwoTv.setText("订单号" + dataInfos.paotui_id);
                        if (!Utils.isEmpty(dataInfos.o_lat)) {
                            mTakeLl.setVisibility(View.VISIBLE);
                            mTakeContactorTv.setText(dataInfos.contact);
                            mNamePhoneLl.setVisibility(View.GONE);
                            mHouseTimeLl.setVisibility(View.GONE);
                            String receiveTime = Utils.convertDate(dataInfos.time, "yyyy-MM-dd HH:mm");
                            mReceiveTimeTv.setText(receiveTime);
                        } else {
                            // With no o_lat the whole pickup block is hidden, and the text views
                            // it holds are not updated.
                            mTakeLl.setVisibility(View.GONE);
                        }
                    } else {
                        // Every other type shows both blocks. Contact, phone, address and house
                        // come from the o_ fields for pickup and the plain fields for delivery;
                        // time is the pickup time and o_time the delivery time.
                        mRunOrderNumOneTv.setText("订单号" + dataInfos.paotui_id);
                        mRunOrderNumTwoTv.setText("订单号" + dataInfos.paotui_id);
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

                        String getTime = Utils.convertDate(dataInfos.time, "yyyy-MM-dd HH:mm");
                        mTakeTimeTv.setText(getTime);

                        String receiveTime = Utils.convertDate(dataInfos.o_time, "yyyy-MM-dd HH:mm");
                        mReceiveTimeTv.setText(receiveTime);
                    }

                    mRunContentTv.setText(dataInfos.intro);
                    // The photo is a relative file name appended to the attachment URL. If it is
                    // empty, the image view keeps whatever it showed before.
                    if (!Utils.isEmpty(dataInfos.photo)) {
                        Utils.displayImage("http://www.takeout.example/attachs/" + dataInfos.photo, mPhotoIv);
                    }

                    // Each response sets a new listener, replacing the earlier one. The viewer
                    // opens only when this response has a photo, and it receives the relative name
                    // rather than the full URL.
                    mPhotoIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!Utils.isEmpty(dataInfos.photo)) {
                                Intent intent = new Intent(getContext(), PhotoViewActivity.class);
                                intent.putExtra("photo", dataInfos.photo);
                                getContext().startActivity(intent);
                            }
                        }
                    });

                    // The voice row is visible only when a voice file exists. Its length is shown
                    // with an "s" suffix, for example voice_time "8" shows as "8s".
                    if (!Utils.isEmpty(dataInfos.voice)) {
                        sound_file.setVisibility(View.VISIBLE);
                        mVoiceTimeTv.setText(dataInfos.voice_time + "s");
                    } else {
                        sound_file.setVisibility(View.GONE);
                        mVoiceTimeTv.setText("(无)");
                    }

                    sound_file.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resets the old view's background to the still frame before the same
                            // view is found again and animated.
                            if (animView != null) {
                                animView.setBackgroundResource(R.drawable.audio1_r);
                                animView = null;
                            }
                            // v is the voice row that was clicked, so the animation view is looked
                            // up inside it.
                            animView = v.findViewById(R.id.run_recoder_anim);
                            animView.setBackgroundResource(R.drawable.customer_audio_bg_r);
                            // The cast works only because customer_audio_bg_r was just set as the
                            // background, and it must be an animation-list drawable.
                            AnimationDrawable animation = (AnimationDrawable) animView.getBackground();
                            animation.start();
                            // 播放录音
                            sound_file.setClickable(false);
                            // Clicks stay disabled until playback completes. The completion
                            // listener then puts back the still frame and re-enables the row, so
                            // only one playback runs at a time.
                            NetMediaManager.playSound("http://www.takeout.example/attachs/" + dataInfos.voice, new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    animView.setBackgroundResource(R.drawable.audio1_r);
                                    sound_file.setClickable(true);
                                }
                            });
                        }
                    });

                    // Each fee is written only when it is non-empty; otherwise the text view keeps
                    // its earlier value.
                    if (!Utils.isEmpty(dataInfos.paotui_amount)) {
                        mRunMoneyTv.setText("￥" + dataInfos.paotui_amount);
                    }
                    if (!Utils.isEmpty(dataInfos.danbao_amount)) {
                        mGuaranteeTv.setText("￥" + dataInfos.danbao_amount);
                    }

                    // The total is the run fee plus the guarantee, parsed from strings, an empty
                    // one counting as 0. For example, "12.5" and "3" give 15.5, shown as "￥15.5".
                    // It is computed once per response and captured by the pay button's listener.
                    final Double totalMoney = Double.parseDouble(Utils.isEmpty(dataInfos.paotui_amount) ? "0" : dataInfos.paotui_amount) + Double.parseDouble(Utils.isEmpty(dataInfos.danbao_amount) ? "0" : dataInfos.danbao_amount);

                    // Concatenating a Double gives its toString form, so 15.0 shows as "￥15.0".
                    mTotalMoney.setText("￥" + totalMoney);

                    // Unpaid new orders (status "0", pay "0") get a full-payment button. "buy"
                    // orders with status "5" get a balance-payment button. Every other case hides
                    // the button, so its listener is never reached.
                    if (dataInfos.order_status.equals("0") && dataInfos.pay_status.equals("0")) {
                        mConfirmBtn.setVisibility(View.VISIBLE);
                        mConfirmBtn.setText("去支付");
                    } else if (dataInfos.order_status.equals("5") && dataInfos.type.equals("buy")) {
                        mConfirmBtn.setVisibility(View.VISIBLE);
                        mConfirmBtn.setText("支付尾款");
                    } else {
                        mConfirmBtn.setVisibility(View.GONE);
                    }

                    mConfirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checks the same two conditions against the data captured from this
                            // response, so the action always matches the label set above.
                            if (dataInfos.order_status.equals("0") && dataInfos.pay_status.equals("0")) {
                                Intent intent = new Intent(getContext(), RunOrderPayActivity.class);
                                intent.putExtra("type", "total");
                                // A Double matches the Serializable overload of putExtra, because
                                // Java picks it before trying unboxing. The value therefore
                                // travels as a Serializable extra.
                                intent.putExtra("total_price", totalMoney);
                                intent.putExtra("paotui_id", dataInfos.paotui_id);
                                startActivity(intent);
                            } else if (dataInfos.order_status.equals("5") && dataInfos.type.equals("buy")) {
                                Intent intent = new Intent(getContext(), RunOrderPayActivity.class);
                                // The balance is the settlement amount minus the guarantee. For
                                // example, jiesuan "20" and danbao "15" give 5.0, sent as
                                // extra_price with type "extra".
                                Double extraMoney = Double.parseDouble(dataInfos.jiesuan_amount) - Double.parseDouble(dataInfos.danbao_amount);
                                intent.putExtra("type", "extra");
                                intent.putExtra("extra_price", extraMoney);
                                intent.putExtra("paotui_id", dataInfos.paotui_id);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }

            // On failure the error is only logged; the pull header and HUD are cleared and the
            // views keep their previous data.
            @Override
            public void failure(RetrofitError error) {
                Log.e("++++RetrofitError+++", "" + error);
                scrollView.onRefreshComplete();
                ProgressHUD.dismiss();
            }
        });
    }

    /**
     * Cancels the order whose id is in run_id, with the same payload shape and common parameters
     * as the detail request.
     */
    private void requestCancle() {
        ProgressHUD.showLoadingMessage(getActivity(), "正在取消订单...", false);
        JSONObject obj = new JSONObject();
        try {
            obj.put("paotui_id", run_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();

        ApiModule.apiService().requestNeedData("paotui/cancel", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(final JHRepo jhRepo, Response response) {
                ProgressHUD.dismiss();
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                // After a successful cancel the details are reloaded. The new status then hides
                // the cancel link and, where the conditions no longer hold, the pay button.
                if (jhRepo.error.equals("0")) {
                    Toast.makeText(context, "退单成功", Toast.LENGTH_SHORT).show();
                    requestRunOrderDetailData("paotui/detail", run_id);
                } else {
                    // On a server-side refusal, the server's own message is shown.
                    Toast.makeText(context, jhRepo.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure is only logged; the user sees no toast.
                Log.e("++++RetrofitError+++", "" + error);
                ProgressHUD.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the cancel-order text is handled; any other id falls through to default and does
        // nothing.
        switch (v.getId()) {
            case R.id.details_exit_order:
                cancleOrderDialog("温馨提示", "您确定要取消订单吗？");
                break;

            default:
                break;
        }
    }


    /**
     * The negative button closes the dialog. The positive button only calls requestCancle, which
     * shows its own loading HUD and later reloads the details if it succeeds.
     */
    public void cancleOrderDialog(String title, String content) {

        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setCaption(title);
        dialog.setMessage(content);
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCancle();
            }
        });

        dialog.show();
    }
}
