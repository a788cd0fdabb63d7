/*
 * Lets the user file a complaint about the order whose id arrives in the "order_id" extra. Three
 * fixed reasons are shown in a list that is disabled, and the chosen reason is read from
 * UserInfos.complain_position (0 to 2) and mapped back to the same strings. Commit checks that a
 * reason and trimmed text are present, then posts order_id, title and content as JSON to
 * "order/complaint". On success a toast is shown and the screen closes; a server error shows the
 * server's message, and a network failure shows the error_network string.
 */
package com.renvoria.waimai.activity;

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
import com.renvoria.waimai.R;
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

public class ComplainActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBack;
	private TextView mTitle;
	private ListView mComplainlv;
	private ComplainAdapter mComplainAdater;
	/**
	 * The index order here must match the positions mapped in getComplainType.
	 */
	String[] complainReson = { "商家已接单，但没送达", "商家参加了活动，但没有给优惠",
			"投诉其他" };
	private EditText mWriteContent;
	private Button mCommit;
	String order_id;
	private TextView fresh;
	LinearLayout network;
	RelativeLayout no_network;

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

		Intent i = getIntent();

		// The launching Intent must carry extras, because getExtras() is dereferenced directly.
		order_id = i.getExtras().getString("order_id");

		mBack.setOnClickListener(this);
		mCommit.setOnClickListener(this);

		mComplainAdater = new ComplainAdapter(this);
		mComplainAdater.setComPlainRson(complainReson);

		mComplainlv.setAdapter(mComplainAdater);

		// The list is not clickable here, so the chosen type comes only from
		// UserInfos.complain_position.
		mComplainlv.setEnabled(false);

		mWriteContent = (EditText) findViewById(R.id.et_complain_content);

	}

	public void sendComplainContent(String api, String title, String content) {

		JSONObject obj = new JSONObject();
		ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		try {
			obj.put("order_id", order_id);
			obj.put("title", title);
			obj.put("content", content);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		String str = obj.toString();
		ApiModule.apiService().requestNeedData(api, Global.CUSTOM,
				Global.ANDROID, "1.0", Global.token, Global.city_id, str,
				new Callback<JHRepo>() {

					@Override
					public void success(JHRepo jhRepo, Response response) {
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils
									.getCookieString(response);
						}
						ProgressHUD.dismiss();
						// "0" means the complaint was accepted; finishing returns to the previous
						// screen.
						if (jhRepo.error.equals("0")) {
							Toast.makeText(getApplicationContext(), "投诉提交成功",
									Toast.LENGTH_SHORT).show();
							finish();
						} else {

							// Unlike the list screens, the server's own message text is shown
							// here.
							ProgressHUD.showErrorMessage(
									ComplainActivity.this, jhRepo.message);
						}

					}

					@Override
					public void failure(RetrofitError error) {

						ProgressHUD.showErrorMessage(
								ComplainActivity.this,
								getString(R.string.error_network));
					}
				});
	}

	public String getComplainContent() {

		// Trimming makes input that is only whitespace count as empty, so commit rejects it.
		String content = mWriteContent.getText().toString().trim();

		return content;

	}

	/**
	 * Returns an empty string for any position other than 0, 1 or 2; for example, position 3 gives
	 * "" and commit answers with the "choose a type" prompt.
	 */
	public String getComplainType() {

		String type = "";

		if (UserInfos.complain_position == 0) {

			type = "商家已接单，但没送达";

		} else if (UserInfos.complain_position == 1) {

			type = "商家参加了活动，但没有给优惠";

		} else if (UserInfos.complain_position == 2) {
			type = "投诉其他";
		}
		return type;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.complain_commit:
			// The type is checked first, and break skips the content check, so at most one prompt
			// is shown per tap.
			if (Utils.isEmpty(getComplainType())) {
				Toast.makeText(ComplainActivity.this, "请选择投诉类型", Toast.LENGTH_SHORT).show();
				break;
			}
			if (Utils.isEmpty(getComplainContent())) {
				Toast.makeText(ComplainActivity.this, "请输入投诉内容", Toast.LENGTH_SHORT).show();

			} else {

				// Both getters are called again here, so the text sent is the trimmed content at
				// the moment of the tap.
				sendComplainContent("order/complaint", getComplainType(),
						getComplainContent());
			}

			break;

		case R.id.title_back:
			finish();
			break;

		}

	}

}
