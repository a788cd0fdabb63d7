/*
 * Lets the user file a complaint about one order. The order id comes from the starting intent, the
 * complaint type from UserInfos.complain_position, and the text from an edit box. The submit click
 * checks the type and the text, then posts order_id, title and content as JSON to order/complaint.
 * The screen closes on success and stays open with an error message otherwise.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.ComplainAdapter;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 *用于用户对订单投诉
 */
public class ComplainActivity extends BaseActivity implements View.OnClickListener{

	private ListView mComplainlv;
	private ImageView mBack;
	private TextView mTitle;
	private ComplainAdapter mComplainAdater;
	private Button mCommit;
	private EditText mWriteContent;
	/**
	 * Passed to the adapter as the list rows; getComplainType repeats these texts, so changing one
	 * array entry means changing the matching branch there too.
	 */
	String[] complainReson = {"商家已接单，但没送达","商家参加了活动，但没有给优惠","投诉其他"};
	String order_id;
	private TextView fresh;
	LinearLayout network;
	RelativeLayout  no_network;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain);
		initView();
	}
	private void initView() {
		mComplainlv = (ListView) findViewById(R.id.lv_complain);
		mBack = (ImageView) findViewById(R.id.title_back);
		mTitle = (TextView) findViewById(R.id.title_name);
		mCommit = (Button) findViewById(R.id.complain_commit);
		mTitle.setText("投诉反馈");
		Intent intent = this.getIntent();
		// The starting intent must carry an extras bundle with order_id; without any extras bundle
		// this line throws.
		order_id = intent.getExtras().getString("order_id");
		mBack.setOnClickListener(this);
		mCommit.setOnClickListener(this);
		mComplainAdater = new ComplainAdapter(this);
		mComplainAdater.setComPlainRson(complainReson);
		mComplainlv.setAdapter(mComplainAdater);
		// The list is disabled, so the ListView itself takes no item clicks; the chosen type is
		// read from UserInfos.complain_position instead.
		mComplainlv.setEnabled(false);
		mWriteContent = (EditText) findViewById(R.id.et_complain_content);
	}
	
	//投诉内容提交
	public void sendComplainContent(String api,String title, String content) {

		JSONObject obj = new JSONObject();
		ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);

		try{
			// The body carries order_id, the type text as title and the trimmed content as
			// content.
			obj.put("order_id",order_id);
			obj.put("title",title);
			obj.put("content",content);

		}catch (JSONException e){
			e.printStackTrace();
		}

		String body = obj.toString();
		ApiModule.apiService().requestNeedData(api,Global.CUSTOM,Global.ANDROID,"1.0",Global.token,Global.city_id ,body,new Callback<JHRepo>() {
			@Override
			public void success(JHRepo jhRepo, Response response) {
				// Only the first successful response sets the shared cookie string.
				if (WaiMaiApplication.cookieStore == null) {
					WaiMaiApplication.cookieStore = Utils.getCookieString(response);
				}
				ProgressHUD.dismiss();
				// On success the activity finishes; on a server error the server's own message is
				// shown and the typed text stays in place for another try.
				if(jhRepo.error.equals("0")){
					Toast.makeText(getApplicationContext(), "投诉提交成功", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					ProgressHUD.showErrorMessage(ComplainActivity.this,jhRepo.message);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				ProgressHUD.showErrorMessage(ComplainActivity.this, getString(R.string.error_network));
			}
		});
	}
	
	public String getComplainContent(){
		// Trimmed, so input made only of spaces counts as empty and is rejected in onClick.
		return mWriteContent.getText().toString().trim();
	}
	
	/**
	 * Maps UserInfos.complain_position 0, 1 and 2 to the same texts as complainReson, in that order.
	 * Any other value gives "", which blocks submission.
	 */
	public String getComplainType(){
		String complainType = "";
		if (UserInfos.complain_position == 0) {
			complainType = "商家已接单，但没送达";
		} else if (UserInfos.complain_position == 1) {
			complainType = "商家参加了活动，但没有给优惠";
		} else if (UserInfos.complain_position == 2) {
			complainType = "投诉其他";
		}
		return complainType;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.complain_commit:
			// The type is checked before the content, so when neither is set only the type prompt
			// appears; each failed check breaks out without sending a request.
			if(Utils.isEmpty(getComplainType())){
				Toast.makeText(this, "请选择投诉类型", Toast.LENGTH_SHORT).show();
				break;
			}
			if(Utils.isEmpty(getComplainContent())){
				Toast.makeText(this, "请输入投诉内容", Toast.LENGTH_SHORT).show();
				break;
			}
			// Both getters are called again here, so the values sent are the ones present at the
			// moment of the click.
			sendComplainContent("order/complaint",getComplainType(), getComplainContent());
			break;
		case R.id.title_back:
			finish();
			break;
		}
	}
}
