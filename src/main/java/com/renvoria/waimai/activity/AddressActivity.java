/*
 * Loads the member's addresses from member/addr into a list of plain text rows and saves new ones
 * from the form below it through member/addr/create. items holds the Data objects in the same
 * order as the adapter's strings, so a tapped row's position picks the matching address. After a
 * successful save the form is cleared and the whole list is fetched again, so the new entry
 * appears as the server stored it. The caller's "type" sets the title and decides whether a tap
 * returns an address.
 */
package com.renvoria.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The member's delivery addresses (member/addr), with a form that adds one (member/addr/create).
 * Started with "type" "mine" it is just the list; with "order" or "integr" a tap hands the address
 * back through Global.chooseAddress and Global.isAddress and closes the screen.
 */
public class AddressActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ImageView mBackIv;
	private TextView mTitleTv;
	private ListView mListView;
	private EditText mContactEt, mMobileEt, mAddrEt, mHouseEt;
	private Button mAddBtn;
	private ArrayAdapter<String> adapter;
	/**
	 * Runs parallel to the adapter's rows; show() replaces both together, which keeps positions
	 * aligned.
	 */
	private List<Data> items = new ArrayList<Data>();
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		// Null when no type is passed; then the title reads 选择收货地址 and taps on rows do nothing.
		type = getIntent().getStringExtra("type");
		initView();
		requestAddress();
	}

	private void initView() {
		mBackIv = (ImageView) findViewById(R.id.title_back);
		mTitleTv = (TextView) findViewById(R.id.title_name);
		mListView = (ListView) findViewById(R.id.address_listview);
		mContactEt = (EditText) findViewById(R.id.address_contact);
		mMobileEt = (EditText) findViewById(R.id.address_mobile);
		mAddrEt = (EditText) findViewById(R.id.address_addr);
		mHouseEt = (EditText) findViewById(R.id.address_house);
		mAddBtn = (Button) findViewById(R.id.address_add);

		mTitleTv.setText("mine".equals(type) ? "收货地址" : "选择收货地址");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		mBackIv.setOnClickListener(this);
		mAddBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.address_add:
			requestAdd();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the order and points-mall screens pick an address; they read it back on resume.
		if ("order".equals(type) || "integr".equals(type)) {
			// The position is valid for items because items and the adapter rows are rebuilt
			// together in show().
			Global.chooseAddress = items.get(position);
			Global.isAddress = true;
			finish();
		}
	}

	private void show(List<Data> list) {
		// A null list from the server becomes an empty one, which clears the rows.
		items = list == null ? new ArrayList<Data>() : list;
		adapter.clear();
		for (Data data : items) {
			// Each row is contact and mobile, then the address on a second line, with the house
			// number added after a space only when it is not empty.
			adapter.add(data.contact + " " + data.mobile + "\n" + data.addr
					+ (Utils.isEmpty(data.house) ? "" : " " + data.house));
		}
		adapter.notifyDataSetChanged();
	}

	private void requestAddress() {
		ProgressHUD.showLoadingMessage(this, "正在加载数据...", false);
		ApiModule.apiService().requestData("member/addr", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						// The cookie string is a static of the application class and is taken from
						// a successful answer only while none is held, so the first one kept
						// stays.
						if (WaiMaiApplication.cookieStore == null) {
							WaiMaiApplication.cookieStore = Utils.getCookieString(response);
						}
						ProgressHUD.dismiss();
						if (jhRepo.error.equals("0")) {
							show(jhRepo.data.items);
						} else {
							// The loading HUD turns into the server's message and the list keeps
							// its old rows.
							ProgressHUD.showErrorMessage(AddressActivity.this, jhRepo.message);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						ProgressHUD.showErrorMessage(AddressActivity.this, getString(R.string.error_network));
					}
				});
	}

	private void requestAdd() {
		JSONObject obj = new JSONObject();
		try {
			// The fields are sent trimmed and unchecked; the server's answer decides whether the
			// address is accepted, and its message is shown if not.
			obj.put("contact", mContactEt.getText().toString().trim());
			obj.put("mobile", mMobileEt.getText().toString().trim());
			obj.put("addr", mAddrEt.getText().toString().trim());
			obj.put("house", mHouseEt.getText().toString().trim());
			// The order screen reads each address's position; the device's is all this form knows.
			obj.put("lat", Global.mylat);
			obj.put("lng", Global.mylng);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ProgressHUD.showLoadingMessage(this, "正在保存...", false);
		ApiModule.apiService().requestNeedData("member/addr/create", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, obj.toString(), new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						ProgressHUD.dismiss();
						if (jhRepo.error.equals("0")) {
							Toast.makeText(getApplicationContext(), "地址已保存", Toast.LENGTH_SHORT).show();
							mContactEt.setText("");
							mMobileEt.setText("");
							mAddrEt.setText("");
							mHouseEt.setText("");
							// Reloads from the server instead of adding the row locally, so the
							// list shows what was stored.
							requestAddress();
						} else {
							ProgressHUD.showErrorMessage(AddressActivity.this, jhRepo.message);
						}
					}

					@Override
					public void failure(RetrofitError error) {
						// On a network failure the form keeps its text, so the same entry can be
						// sent again.
						ProgressHUD.showErrorMessage(AddressActivity.this, getString(R.string.error_network));
					}
				});
	}
}
