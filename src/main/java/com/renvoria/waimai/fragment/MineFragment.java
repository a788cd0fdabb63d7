/*
 * Shows the account screen: a header with nickname, balance, points, red packets and a notice
 * count, plus a fixed list of seven menu entries. onCreateView inflates the layout and initView
 * binds the views, filling them from the cached account if one is logged in. Each onResume then
 * either fetches member/info through request, whose success callback overwrites the same views and
 * caches the avatar path, or resets them to zero defaults. Click handlers open the matching
 * activities, sending the user to LoginActivity first for entries that need a login, and the
 * title-right view logs out by clearing both Global.token and the cached account.
 */
package com.renvoria.waimai.fragment;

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
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.AboutActivity;
import com.renvoria.waimai.activity.AddressActivity;
import com.renvoria.waimai.activity.BalanceActivity;
import com.renvoria.waimai.activity.CollectActivity;
import com.renvoria.waimai.activity.HelpCenterActivity;
import com.renvoria.waimai.activity.IntegralActivity;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.NoticeCenterActivity;
import com.renvoria.waimai.activity.RedpaperActivity;
import com.renvoria.waimai.activity.ShareAboutActivity;
import com.renvoria.waimai.activity.UserActivity;
import com.renvoria.waimai.activity.WaitEvaluateActivity;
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

public class MineFragment extends Fragment implements  View.OnClickListener,AdapterView.OnItemClickListener{
	private TextView mLoginStatusTv,mNotice;
	private TextView mRightTv;
	private TextView title_msg;
	
	private TextView mBalance;//余额
	private TextView mIntegral;//积分
	private TextView mRedpaper;//红包
	
	private ListViewForScrollView mListView;
	RelativeLayout mTitleRl;
	private ImageView title_notice,mHandpic;
	private TextView title_name;
	private MineListAdapter adapter;
	/**
	 * titles and imags are parallel arrays: list row n shows titles[n] with imags[n], and
	 * onItemClick switches on the same position, so reordering either array means changing the
	 * switch cases too.
	 */
	String [] titles={"待评价订单","收货地址","我的收藏","积分商城","分享有奖","关于","服务中心"};
	int [] imags={R.mipmap.icon_evaluate,R.mipmap.icon_address,R.mipmap.icon_collect,R.mipmap.icon_mall,R.mipmap.icon_share,R.mipmap.icon_about,R.mipmap.icon_help_center};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_mine, null);
		initView(view);
		return view;
	}
	
	
	


	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs when returning from LoginActivity, so a token obtained there triggers
		// a fresh member/info request; without a token the fields get the same defaults the logout
		// branch writes.
		Log.e("++++++++++","token_login="+(Global.token!=null));
		if (Global.token!=null) {
			mRightTv.setVisibility(View.VISIBLE);
			mRightTv.setOnClickListener(this);
			request("member/info");
		}else {
			mRightTv.setVisibility(View.GONE);
			mLoginStatusTv.setText("立即登录");
			mIntegral.setText("0分");
			mBalance.setText("0.00元");
			mNotice.setVisibility(View.GONE);
			mRedpaper.setText("0个");
		}
	}

	private void initView(View view) {
		
		mRightTv=(TextView)view.findViewById(R.id.title_right);
		
		title_name=(TextView)view.findViewById(R.id.title_name);
		title_name.setText("我的");
		
		mHandpic=(ImageView)view.findViewById(R.id.mine_head_pic);
		
		// title_msg and mNotice are bound to the same view id, so hiding mNotice and later showing
		// title_msg act on one TextView.
		title_msg=(TextView) view.findViewById(R.id.title_msg);
		mNotice=(TextView)view.findViewById(R.id.title_msg);
		title_notice=(ImageView) view.findViewById(R.id.title_notice);
		
		mLoginStatusTv=(TextView)view.findViewById(R.id.mine_login_status);
		mBalance=(TextView)view.findViewById(R.id.mine_mymoney);
		mRedpaper=(TextView)view.findViewById(R.id.mine_myredpaper);
		mIntegral=(TextView)view.findViewById(R.id.mine_myintegral);
		
		mTitleRl=(RelativeLayout) view.findViewById(R.id.mine_title);
		
		mListView=(ListViewForScrollView)view.findViewById(R.id.mine_listview);
		adapter=new MineListAdapter(getActivity());
		// The initial tag "1" stays until a successful member/info response replaces it with
		// order_comment_count.
		adapter.setTag("1");
		adapter.setInfos(titles);
		adapter.setImags(imags);
		mListView.setAdapter(adapter);
		
		
		title_notice.setOnClickListener(this);
		mTitleRl.setOnClickListener(this);
		mBalance.setOnClickListener(this);
		mRedpaper.setOnClickListener(this);
		mIntegral.setOnClickListener(this);
		
		mListView.setOnItemClickListener(this);
		mListView.setFocusable(false);
		
		Log.e("++++++++++","isLogin="+AccountInfo.getInstance().isLogin());
		// Cached account values fill the header at once; the request started in onResume later
		// overwrites them with server data.
		if (AccountInfo.getInstance().isLogin()) {
			mLoginStatusTv.setText(AccountInfo.getInstance().loadAccount().nickname);
			mIntegral.setText(AccountInfo.getInstance().loadAccount().jifen);
			mBalance.setText(AccountInfo.getInstance().loadAccount().money);
			mNotice.setText(AccountInfo.getInstance().loadAccount().msg_new_count);
			mRedpaper.setText(AccountInfo.getInstance().loadAccount().hongbao_count);
			
			mRightTv.setVisibility(View.VISIBLE);
			mRightTv.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// A single Intent is reused; only the matched branch gives it a target class before
		// starting it.
		Intent intent=new Intent();
		switch (v.getId()) {
		// Balance and notice entries test AccountInfo.isLogin, while points, the title area and
		// red packets test Global.token, so the two login checks can disagree if only one is set.
		case R.id.mine_mymoney:
			if(!AccountInfo.getInstance().isLogin()){
				getLogin();
			}else {
				intent.setClass(getActivity(), BalanceActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.mine_myintegral:
			if (Global.token==null) {
				getLogin();
			}else {
				intent.setClass(getActivity(), IntegralActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.mine_title:
			if (Global.token==null) {
				getLogin();
			}else {
				intent.setClass(getActivity(), UserActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.mine_myredpaper:
			if (Global.token==null) {
				getLogin();
			}else {
				intent.setClass(getActivity(), RedpaperActivity.class);
				intent.putExtra("type", "mine");
				startActivity(intent);
			}
			break;
		case R.id.title_notice:
			if(!AccountInfo.getInstance().isLogin()){
				getLogin();
			}else{
				intent.setClass(getActivity(), NoticeCenterActivity.class);
				startActivity(intent);
				}
			break;
		// Logout clears Global.token, nulls the token on the loaded account, then clears the
		// stored account; the view resets match onResume's logged-out branch, with the avatar also
		// reset to the default image.
		case R.id.title_right:
			Global.token=null;
			AccountInfo.getInstance().loadAccount().token=null;
			AccountInfo.getInstance().clearAccount();
			mRightTv.setVisibility(View.GONE);
			mLoginStatusTv.setText("立即登录");
			mIntegral.setText("0分");
			mBalance.setText("0.00元");
			mNotice.setVisibility(View.GONE);
			mRedpaper.setText("0个");
			mHandpic.setImageResource(R.mipmap.headimg);
			Toast.makeText(getActivity(), "退出登录成功", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}




	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent=new Intent();
		// position indexes titles; rows 3, 5 and 6 need no login, the others go through getLogin
		// when the cached account is not logged in.
		switch (position) {
		case 0://待评价定单
			if(!AccountInfo.getInstance().isLogin()){
				getLogin();
			}else{
				intent.setClass(getActivity(), WaitEvaluateActivity.class);
				startActivity(intent);
			}
			break;
		case 1://收货地址
			if(!AccountInfo.getInstance().isLogin()){
				getLogin();
			}else{
				intent.putExtra("type", "mine");
				intent.setClass(getActivity(), AddressActivity.class);
				startActivity(intent);
			}
			break;
		case 2://我的收藏
			if(!AccountInfo.getInstance().isLogin()){
				getLogin();
			}else{
				intent.setClass(getActivity(), CollectActivity.class);
				startActivity(intent);
			}
			break;
		case 3://积分商城
			// Instead of starting an activity, this switches the hosting main activity to its mall
			// tab through its static instance.
			MainActivity.instance.showMallTab();
			break;
		case 4://分享有奖
			if(!AccountInfo.getInstance().isLogin()){
				getLogin();
			}else{
				intent.setClass(getActivity(), ShareAboutActivity.class);
				startActivity(intent);
			}
			break;
		case 5://关于
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		case 6://服务中心
			intent.setClass(getActivity(), HelpCenterActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * After LoginActivity finishes, onResume runs again and re-checks Global.token to decide
	 * whether to fetch member data.
	 */
	private void getLogin(){
		Intent i=new Intent(getActivity(),LoginActivity.class);
		startActivity(i);
	}
	
	
	/**
	 * Sends the API name with client and platform constants, version "1.0", the cached account
	 * token and the current city id; the failure callback does nothing, so the header keeps
	 * whatever values it already shows.
	 */
	private void request(String api) {
		ApiModule.apiService().requestData(api,
				Global.CUSTOM,Global.ANDROID,
				"1.0",AccountInfo.getInstance().loadAccount().token,
				Global.city_id, new Callback<JHRepo>() {
					@Override
					public void failure(RetrofitError error) {
					}

					@Override
					public void success(final JHRepo jhRepo, Response response) {
						// The cookie string is taken only from the first successful response;
						// later responses leave an existing cookieStore unchanged.
						if (WaiMaiApplication.cookieStore==null) {
							WaiMaiApplication.cookieStore=Utils.getCookieString(response);
						}
						
						// error "0" marks success and fills the header from jhRepo.data; any other
						// value shows the server message in a short toast using the application
						// context.
						if (jhRepo.error.equals("0")) {
							Log.e("++++++++++", "2222222");
							mLoginStatusTv.setText(jhRepo.data.nickname);
							mIntegral.setText(jhRepo.data.jifen);
							mBalance.setText(jhRepo.data.money);
							mNotice.setText(jhRepo.data.msg_new_count);
							mRedpaper.setText(jhRepo.data.hongbao_count);
							// Replacing the tag with the order comment count and calling
							// notifyDataSetChanged redraws the list rows with the new value.
							adapter.setTag(jhRepo.data.order_comment_count);
							adapter.notifyDataSetChanged();
							title_msg.setVisibility( View.VISIBLE);
							
							// An empty face path falls back to the default avatar; otherwise the
							// path is saved into the cached account and the image is loaded from
							// the attachments base URL plus that path.
							if (Utils.isEmpty(jhRepo.data.face)) {
								mHandpic.setImageResource(R.mipmap.headimg);
							} else {
								Log.e("++++++++++", "33333333");
								UserInfos userInfos=AccountInfo.getInstance().loadAccount();
								userInfos.face=jhRepo.data.face;
								AccountInfo.getInstance().saveAccount(userInfos);
								Utils.displayImage("http://www.shop.example/attachs/"+jhRepo.data.face, mHandpic);
							}
						} else {
							Toast.makeText(WaiMaiApplication.getInstance(), jhRepo.message, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}
	
}
