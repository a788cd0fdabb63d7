/*
 * Builds the account screen: a header with nickname, points, balance, redpaper count and message
 * count, a title bar with notice and logout controls, and a menu list of seven rows. When the view
 * is built, the header is filled from the stored account. On each resume while Global.token is
 * set, it is refreshed from the member/info endpoint. Clicks on header views and list rows go
 * through onClick and onItemClick, which send a signed-out user to the login screen and otherwise
 * open the matching activity. Logging out clears the global token and the stored account, then
 * resets the header to its signed-out placeholders.
 */
package com.brivevel.waimai.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.MainActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.activity.AboutActivity;
import com.renvoria.waimai.activity.AddressActivity;
import com.renvoria.waimai.activity.BalanceActivity;
import com.brivevel.waimai.activity.CollectActivity;
import com.brivevel.waimai.activity.HelpCenterActivity;
import com.brivevel.waimai.activity.IntegralActivity;
import com.renvoria.waimai.activity.LoginActivity;
import com.brivevel.waimai.activity.NoticeCenterActivity;
import com.renvoria.waimai.activity.RedpaperActivity;
import com.brivevel.waimai.activity.ShareAboutActivity;
import com.renvoria.waimai.activity.UserActivity;
import com.brivevel.waimai.activity.WaitEvaluateActivity;
import com.renvoria.waimai.adapter.MineListAdapter;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ListViewForScrollView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the click listener for the header views and the item listener for the menu list, so both
 * dispatch methods depend on the view ids and list positions set up in initView.
 */
public class MineFragment extends Fragment implements View.OnClickListener ,AdapterView.OnItemClickListener{

    private ImageView mHandpic;
    private TextView mLoginStatusTv;

    private TextView mIntegral;

    private TextView mBalance;

    private TextView mRedpaper;

    private ListViewForScrollView mListView;

    private TextView mRightTv;
    private TextView title_name;
    private TextView title_msg;
    private ImageView title_notice;
    RelativeLayout mTitleRl;

    /**
     * Labels for the menu rows. Index i pairs with imags[i] and with case i in onItemClick, so
     * reordering any one of the three breaks the other two.
     */
    String[] titles = {"待评价订单","收货地址", "我的收藏", "积分商城", "分享有奖", "关于","服务中心"};
    /**
     * Icons for the menu rows, kept at the same length and order as titles.
     */
    int[] imags = {R.mipmap.icon_evaluate, R.mipmap.icon_address, R.mipmap.icon_collect, R.mipmap.icon_mall, R.mipmap.icon_share, R.mipmap.icon_about,R.mipmap.icon_help_center};

    private MineListAdapter adapter;
    private TextView mNotice;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the layout params on the layout's root element are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.fragment_mine, null);
        initView( view );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("++++++++++", "token_login="+ (Global.token != null));
        // Here login is judged by Global.token, while initView and several click branches use
        // AccountInfo.isLogin(). Logout clears both.
        if ( Global.token != null ){
            mRightTv.setVisibility(View.VISIBLE);
            mRightTv.setOnClickListener(this);
            // Refreshes the header from the server on every resume, so values changed in other
            // screens show when the user comes back.
            request("member/info");
        }else{
            // The signed-out branch resets every header value to its placeholder text, like the
            // logout case in onClick.
            mRightTv.setVisibility(View.GONE);
            mLoginStatusTv.setText("立即登录");
            mIntegral.setText( "0分" );
            mBalance.setText( "0.00元" );
            mNotice.setVisibility(View.GONE);
            mRedpaper.setText("0个");
        }
    }

    private void initView(View view){
        mRightTv = (TextView) view.findViewById(R.id.title_right);
        title_name = (TextView) view.findViewById(R.id.title_name);
        title_name.setText("我的");
        mHandpic = (ImageView) view.findViewById( R.id.mine_head_pic );
        title_msg = (TextView) view.findViewById(R.id.title_msg);
        // mNotice and title_msg refer to the same view
        mNotice = (TextView) view.findViewById(R.id.title_msg);
        title_notice = (ImageView) view.findViewById(R.id.title_notice);
        mLoginStatusTv = (TextView) view.findViewById( R.id.mine_login_status );
        mBalance = (TextView) view.findViewById( R.id.mine_mymoney );
        mRedpaper = (TextView) view.findViewById( R.id.mine_myredpaper );
        mIntegral = (TextView) view.findViewById( R.id.mine_myintegral );
        mTitleRl = (RelativeLayout) view.findViewById(R.id.mine_title);
        mListView = (ListViewForScrollView) view.findViewById(R.id.mine_listview);

        // The tag starts as "1". request later replaces it with the server's order_comment_count
        // and redraws the list.
        adapter = new MineListAdapter( getActivity() );
        adapter.setTag("1");
        adapter.setInfos(titles);
        adapter.setImags(imags);
        mListView.setAdapter(adapter);

        title_notice.setOnClickListener( this );
        mTitleRl.setOnClickListener( this );
        mBalance.setOnClickListener( this );
        mRedpaper.setOnClickListener( this );
        mIntegral.setOnClickListener( this );
        mListView.setOnItemClickListener( this );

        mListView.setFocusable(false);

        Log.e("++++++++++", "isLogin="+ AccountInfo.getInstance().isLogin());
        // Fills the header from the locally stored account so values appear before the network
        // refresh started in onResume returns. loadAccount is called once per field.
        if ( AccountInfo.getInstance().isLogin() ){
            mLoginStatusTv.setText( AccountInfo.getInstance().loadAccount().nickname );
            mIntegral.setText( AccountInfo.getInstance().loadAccount().jifen );
            mBalance.setText( AccountInfo.getInstance().loadAccount().money );
            mNotice.setText( AccountInfo.getInstance().loadAccount().msg_new_count );
            mRedpaper.setText( AccountInfo.getInstance().loadAccount().hongbao_count );
            mRightTv.setVisibility(View.VISIBLE);
            mRightTv.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // One intent is created up front and given a target only in the branches that navigate.
        // The logout case never uses it.
        Intent intent = new Intent();

        // Some branches gate on AccountInfo.isLogin() and others on Global.token, so any change to
        // login handling must keep the two in step.
        switch ( v.getId() ){
            case R.id.title_notice:
                if ( ! AccountInfo.getInstance().isLogin() ){
                    getLogin();
                }else{
                    intent.setClass(getActivity() , NoticeCenterActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.mine_title:
                if ( Global.token == null ){
                    getLogin();
                }else{
                    intent.setClass( getActivity() , UserActivity.class );
                    startActivity( intent );
                }
                break;
            case R.id.title_right:
                // Clears the token both in memory and on the loaded account object before
                // clearAccount. The header is then reset by hand, since onResume is not run again
                // by this click.
                Global.token = null;
                AccountInfo.getInstance().loadAccount().token = null;
                AccountInfo.getInstance().clearAccount();
                mRightTv.setVisibility(View.GONE);
                mLoginStatusTv.setText( "立即登录" );
                mIntegral.setText( "0分" );
                mBalance.setText( "0.00元" );
                mNotice.setVisibility(View.GONE);
                mRedpaper.setText("0个");
                mHandpic.setImageResource(R.mipmap.headimg);
                Toast.makeText( getActivity() , "退出登录成功" , Toast.LENGTH_SHORT ).show();
                break;
            case R.id.mine_myredpaper:
                if ( Global.token == null ){
                    getLogin();
                }else{
                    intent.setClass( getActivity() , RedpaperActivity.class );
                    // Passes type=mine to the redpaper screen. The address row in onItemClick
                    // passes the same extra.
                    intent.putExtra("type","mine");
                    startActivity( intent );
                }
                break;
            case R.id.mine_myintegral:
                if ( Global.token == null ){
                    getLogin();
                }else{
                    intent.setClass( getActivity() , IntegralActivity.class );
                    startActivity( intent );
                }
                break;
            case R.id.mine_mymoney:
                if ( ! AccountInfo.getInstance().isLogin() ){
                    getLogin();
                }else{
                    intent.setClass( getActivity() , BalanceActivity.class );
                    startActivity( intent );
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();

        // Positions follow the titles array. For example, position 3 is the fourth label, and it
        // switches MainActivity to its mall tab instead of starting an activity.
        switch ( position ){
            case 0:
                if ( ! AccountInfo.getInstance().isLogin() ){
                    getLogin();
                }else{
                    intent.setClass( getActivity() , WaitEvaluateActivity.class );
                    startActivity( intent );
                }
                break;
            case 1:
                if ( ! AccountInfo.getInstance().isLogin() ){
                    getLogin();
                }else{
                    intent.putExtra("type","mine");
                    intent.setClass( getActivity() , AddressActivity.class );
                    startActivity( intent );
                }

                break;
            case 2:
                if ( ! AccountInfo.getInstance().isLogin() ){
                    getLogin();
                }else{
                    intent.setClass( getActivity() , CollectActivity.class );
                    startActivity( intent );
                }

                break;
            case 3:
                // Calls through the static MainActivity.instance and has no login check.
                MainActivity.instance.showMallTab();
                break;
            case 4:
                if ( ! AccountInfo.getInstance().isLogin() ){
                    getLogin();
                }else{
                    intent.setClass( getActivity() , ShareAboutActivity.class );
                    startActivity( intent );
                }
                break;
            // The last two rows, about and help center, open without any login check.
            case 5:
                intent.setClass( getActivity() , AboutActivity.class );
                startActivity( intent );
                break;
            case 6:
                intent.setClass( getActivity() , HelpCenterActivity.class );
                startActivity( intent );
                break;
        }
    }



    /**
     * Shared by every guarded branch; it only starts LoginActivity. After login, the header is
     * refreshed by onResume when this fragment is shown again.
     */
    private void getLogin(){
        Intent i = new Intent( getActivity() , LoginActivity.class);
        startActivity(i);
    }

    private void request(String api) {
        // Sends the api path with the client constants, version "1.0", the stored account token
        // and the current city id. The callback writes straight into this fragment's views.
        ApiModule.apiService().requestData(api, Global.CUSTOM, Global.ANDROID, "1.0", AccountInfo.getInstance().loadAccount().token, Global.city_id, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // Keeps only the first cookie string received; later responses do not overwrite
                // it.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                // An error field of "0" marks success. Any other value shows the server message in
                // a toast built with the application context and leaves the views unchanged.
                if (jhRepo.error.equals("0")){
                    Log.e("++++++++++", "2222222");
                    mLoginStatusTv.setText(jhRepo.data.nickname);
                    mIntegral.setText(jhRepo.data.jifen);
                    mBalance.setText( jhRepo.data.money );
                    mNotice.setText(jhRepo.data.msg_new_count);
                    mRedpaper.setText(jhRepo.data.hongbao_count);
                    // Replaces the initial "1" tag with the pending review count.
                    // notifyDataSetChanged is needed so the list redraws with the new tag.
                    adapter.setTag(jhRepo.data.order_comment_count);
                    adapter.notifyDataSetChanged();
                    // Shows the message count view that the signed-out and logout paths hide.
                    title_msg.setVisibility(View.VISIBLE);
                    // An empty face keeps the default head picture. Otherwise the face path is
                    // first saved into the stored account and then loaded into the head image from
                    // the attachments base path.
                    if (Utils.isEmpty(jhRepo.data.face)){
                        mHandpic.setImageResource(R.mipmap.headimg);
                    }else{
                        Log.e("++++++++++","33333333");
                        UserInfos user = AccountInfo.getInstance().loadAccount();
                        user.face = jhRepo.data.face;
                        AccountInfo.getInstance().saveAccount(user);
                        Utils.displayImage("http://shop.example/attachs/"+jhRepo.data.face,mHandpic);
                    }
                }else {
                    Toast.makeText(WaiMaiApplication.getInstance(), jhRepo.message, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

    }

}
