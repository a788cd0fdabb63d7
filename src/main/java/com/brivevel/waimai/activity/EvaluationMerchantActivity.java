/*
 * Lets a user review a finished order: taste and service ratings, free text, a chosen delivery
 * duration and attached photos, all sent to the server as one multipart post. onCreate reads the
 * order id, points, logo, shop title and shop id from the intent extras, and initView builds the
 * delivery-time lookup and wires up every listener. Rating changes land in mTastePoint and
 * mServicePoint, the time dialog sets pei_time, and picker results fill selectedPhotos for the
 * grid and photos for the upload. A separate button follows or unfollows the shop through
 * Retrofit, and sends the user to login first when not logged in.
 */
package com.brivevel.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.finalteam.okhttpfinal.BaseHttpRequestCallback;
import cn.finalteam.okhttpfinal.HttpRequest;
import cn.finalteam.okhttpfinal.RequestParams;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.activity.LoginActivity;
import com.brivevel.waimai.R;
import com.renvoria.waimai.adapter.SelectedPhotoAdapter;
import com.renvoria.waimai.dialog.PayDialog;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.UploadResponse;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.PhotoPickerIntent;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.widget.FullyGridLayoutManager;
import com.renvoria.waimai.widget.ProgressHUD;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 评论商家.
 */
public class EvaluationMerchantActivity extends BaseActivity implements
		View.OnClickListener, RatingBar.OnRatingBarChangeListener, SelectedPhotoAdapter.OnPhotoItemClickListener {

	private RatingBar mTaste, mService;
	private ImageView mBack,mPicIv;
	private Button mAttention,button;
	private TextView mTitle,mNameTv,mJifenTv,mPayTimetv;
	private EditText mEvaluationET;
	private float mTastePoint, mServicePoint;// 口味评分，服务评分
	private String mEvluationgContent;
	private SelectedPhotoAdapter mPhotoAdapter;
	private LinearLayout mSendTime;
	public static final int IMAGE_COMPLETE = 2;
	public static final int PHOTOZOOM = 0; 
	public static final int PHOTOTAKE = 1; 
	public static final int CROPREQCODE = 3;
	private String photoSaveName;
	private String photoSavePath;
	private String path;
	private StringBuffer mPhotoStringBuffer;
	/**
	 * Labels in ascending 10-minute steps; a label's index decides its minute value in initView.
	 */
	String[] payTime = {"10分钟", "20分钟", "30分钟", "40分钟", "50分钟","1小时", "1小时10分钟", "1小时20分钟", "1小时30分钟", "1小时40分钟", "1小时50分钟", "2小时", "2小时10分钟", "2小时20分钟", "2小时30分钟", "2小时40分钟","2小时50分钟", "3小时", "3小时以上",};
	/**
	 * Label to minutes, as a string; filled once in initView and read by the delivery-time dialog
	 * callback.
	 */
	private HashMap<String,String> hashMap = new  HashMap<String, String>();
	private PopupWindow popWindow;
	/**
	 * Value 1, matched against the request code in onActivityResult after the photo picker
	 * returns.
	 */
	public static final int REQUEST_PHOTO_PICKER_CODE = 1;

	public static final int REQUEST_FRIEND_PICKER_CODE = 2;
	/**
	 * The same list instance is handed to mPhotoAdapter, so changing it and then calling
	 * notifyDataSetChanged updates the grid.
	 */
	private ArrayList<String> selectedPhotos = new ArrayList<String>();
	private LayoutInflater layoutInflater;
	private TextView albums, photograph;
	/**
	 * Minutes sent as pei_time; null until a time is picked, then defaulted to "10" when the
	 * submit button is pressed.
	 */
	String pei_time;
	private TextView mPopTitle;
	String order_id;
	String[] split;
	String sendTime;
	String shop_id;
	RecyclerView mRecyclerView;
	String jifen,logo,title;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluation_merchant);
		Intent i=getIntent();
		// getExtras() is used without a null check, so this screen must be started with an extras
		// bundle.
		order_id = i.getExtras().getString("order_id");
		jifen = i.getExtras().getString("jifen");
		logo = i.getExtras().getString("logo");
		title = i.getExtras().getString("title");
		shop_id = i.getExtras().getString("shop_id");
		initView();
	}
/**
 * Last list returned by the picker; stays null until a pick succeeds, and request uploads from it.
 */
List<String> photos=null;
	private void initView() {
		// Every entry but the last gets i*10+10, e.g. index 0 gives "10", index 5 ("1小时") gives
		// "60" and index 17 gives "180"; the last, index 18, gets 17*10+10+1 = "181", one minute
		// past three hours.
		for (int i = 0; i <payTime.length; i++) {
			if(i<payTime.length-1){
				hashMap.put(payTime[i], (i*10+10)+"");
			}
			else{
				hashMap.put(payTime[i], ((i-1)*10+10+1)+"");
			}
		}
		mNameTv = (TextView) findViewById(R.id.merchant_name);
		mPicIv = (ImageView) findViewById(R.id.merchant_pic);
		mJifenTv = (TextView) findViewById(R.id.jifen);
		mSendTime = (LinearLayout) findViewById(R.id.ll_send_time);
		mBack = (ImageView) findViewById(R.id.title_back);
		mTitle = (TextView) findViewById(R.id.title_name);
		mTaste = (RatingBar) findViewById(R.id.rating_bar_taste);
		mService = (RatingBar) findViewById(R.id.rating_bar_service);
		mTitle.setText("评论商家");
		mJifenTv.setText("评价后可获得"+jifen+"积分");
		mNameTv.setText(title);
		mEvaluationET = (EditText) findViewById(R.id.envaluate_edit);	
		mPayTimetv = (TextView) findViewById(R.id.tv_send_time);
		mAttention = (Button) findViewById(R.id.bt_merchant_attention);	
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		//设置recyclerview为4列
        mRecyclerView.setLayoutManager(new FullyGridLayoutManager(this, 4));
        // Shares selectedPhotos with the adapter rather than a copy.
        mPhotoAdapter = new SelectedPhotoAdapter(this, selectedPhotos);
        mPhotoAdapter.setOnPhotoItemClickListener(this);
        mRecyclerView.setAdapter(mPhotoAdapter);
		// logo holds only a file name, appended to the attachments base address.
		Utils.displayImage("http://shop.example/attachs/"+logo, mPicIv);
		mBack.setOnClickListener(this);
		mSendTime.setOnClickListener(this);
		mService.setOnRatingBarChangeListener(this);
		mTaste.setOnRatingBarChangeListener(this);
		mAttention.setOnClickListener(this);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results are ignored, so a cancelled pick keeps the previous selection.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PHOTO_PICKER_CODE) {
                // When data is null, photos keeps its earlier value and selectedPhotos is rebuilt
                // from that.
                if(data!=null)
                photos =
                        data.getStringArrayListExtra("select_result");
               
                // Clearing first makes each pick replace the shown photos instead of appending to
                // them.
                selectedPhotos.clear();

                if (photos != null) {
                    selectedPhotos.addAll(photos);
                }
                mPhotoAdapter.notifyDataSetChanged();
            }
        }
    }

	/**
	 * Returns the trimmed text, or "" whenever Utils.isEmpty reports it empty.
	 */
	public String getEvluationContent() {
		String mEvluation = mEvaluationET.getText().toString().trim();
		if (Utils.isEmpty(mEvluation)) {
			mEvluation = "";
		}
		return mEvluation;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
                case R.id.button:
						// 未选择送达时间时默认10分钟
						if(pei_time==null){
							pei_time = "10";
							
							}
						request("shop/comment/create");
			         break;
		case R.id.ll_send_time:
			// 送达时间
			PayDialog timeDialog = new PayDialog(this , R.style.DialogTheme,new PayDialog.OnSelecteTimeDialogListener() {
				
				@Override
				public void selecteTimes(String times) {
					mPayTimetv.setText(times+"送达");
					// "3小时以上" is set to "181" directly; any other label is looked up in hashMap,
					// e.g. "1小时30分钟" (index 8) gives 8*10+10 = "90".
					if(times.equals("3小时以上")){
						pei_time ="181";
						}
					else{
						String alpha = times;//将times里的字符用"分"截取到split数组里面
						  split = alpha.split("分");
						  for(int i=0;i<split.length;i++){
							  pei_time = hashMap.get(times);
							  }
						}
					// The same lookup is kept in sendTime; for "3小时以上" the map also yields "181".
					sendTime =hashMap.get(times);
				}
			});
			timeDialog.show();
			break ;
		case R.id.bt_merchant_attention:
			// 关注
			if(AccountInfo.getInstance().isLogin()){
				// The button label doubles as the follow state: each success handler flips it, so
				// the next press picks the opposite request.
				if(mAttention.getText().equals("添加关注")){
				requestAddCollect();
				}else{
					requestCancleCollect();
				}
			}else{
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
			}
			break;
		}

	}

	/**
	 * Wraps the review in a JSON string under "data", adds the shared client fields, attaches each
	 * picked photo as file0, file1 and so on, and posts it all as one request. A "success" message
	 * closes the screen; any other message is shown as a toast, and a transport failure shows a
	 * retry hint.
	 */
	private void request(String api) {
		RequestParams params = new RequestParams(this);
		String str = null;
		JSONObject obj = new JSONObject();
		try {
			obj.put("order_id", order_id);
			// Ratings are the last values from onRatingChanged, 0.0 if a bar was never moved.
			obj.put("score_fuwu", mServicePoint);
			obj.put("score_kouwei", mTastePoint);
			obj.put("content", getEvluationContent());
			// Only called from the submit button, which has already given pei_time a value.
			obj.put("pei_time", pei_time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		str = obj.toString();
		params.put("CLIENT_VAR", "1.0");
		params.put("CITY_ID", Global.city_id);
		params.put("CLIENT_API", Global.CUSTOM);
		params.put("TOKEN", Global.token);
		params.put("CLIENT_OS",Global.ANDROID);
		params.put("API", api);
		// With no pick, no file parts are sent and only the JSON data is posted.
		if(photos!=null){
		for(int i=0;i<photos.size();i++){
			params.put("file"+i, new File(photos.get(i)));}}
		params.put("data", str);
		// Non-cancelable loading indicator; both onSuccess and onFailure dismiss it.
		ProgressHUD.showLoadingMessage(EvaluationMerchantActivity.this, "正在评论...", false);
		HttpRequest.post("https://shop.example/api.php", params, new BaseHttpRequestCallback<UploadResponse>() {
			@Override
			public void onSuccess(UploadResponse uploadResponse) {
			 super.onSuccess(uploadResponse);
				ProgressHUD.dismiss();
				if(uploadResponse.message.equals("success")){
					Toast.makeText(getBaseContext(), "评论成功", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Toast.makeText(getBaseContext(), uploadResponse.message, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFailure(int errorCode, String msg) {
				super.onFailure(errorCode, msg);
				ProgressHUD.dismiss();
				Toast.makeText(getBaseContext(), "评论失败，请重新尝试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(int progress, long networkSpeed, boolean done) {

			}
		});

	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Both rating bars share this listener, so the view id decides which score is updated.
		switch (ratingBar.getId()) {
		case R.id.rating_bar_taste:
			mTastePoint = rating;
			break;
		case R.id.rating_bar_service:
			mServicePoint = rating;
			break;
		default:
			break;
		}
	}
	/**
	 * Posts the shop id to the follow endpoint; on error "0" the label changes to the cancel text,
	 * and network failures are silently ignored.
	 */
	private void requestAddCollect() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("shop_id", shop_id);
			String postString = obj.toString();
			ApiModule.apiService().requestNeedData("member/collect/add",Global.CUSTOM,Global.ANDROID,"1.0",Global.token,Global.city_id,postString, new Callback<JHRepo>() {
				@Override
				public void failure(RetrofitError error) {
		 		}
				@Override
				public void success(JHRepo response, Response rawResponse) {
					if(response.error.equals("0")){
						mAttention.setText("取消关注");
						Toast.makeText(EvaluationMerchantActivity.this, "关注成功!", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(EvaluationMerchantActivity.this, "关注失败!", Toast.LENGTH_SHORT).show();
					}
					
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
/**
 * Mirror of requestAddCollect against the cancel endpoint; success resets the label to the add
 * text.
 */
private void requestCancleCollect() {
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("shop_id", shop_id);
			String postString = obj.toString();
			ApiModule.apiService().requestNeedData("member/collect/cancel",Global.CUSTOM,Global.ANDROID,"1.0",Global.token,Global.city_id,postString, new Callback<JHRepo>() {
				@Override
				public void failure(RetrofitError error) {
		 		}
				@Override
				public void success(JHRepo response, Response rawResponse) {
					if(response.error.equals("0")){
						mAttention.setText("添加关注");
						Toast.makeText(EvaluationMerchantActivity.this, "取消关注成功！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(EvaluationMerchantActivity.this, "取消关注失败!", Toast.LENGTH_SHORT).show();
					}
					
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
@Override
public void onPhotoClick(View v, int position) {
	// Position equal to the list size is the slot after the last photo; only that slot opens the
	// picker, capped at MAX_SELECT_COUNT, while taps on existing photos do nothing here.
	if (position == selectedPhotos.size()) {
        PhotoPickerIntent intent = new PhotoPickerIntent(EvaluationMerchantActivity.this);
        intent.setPhotoCount(SelectedPhotoAdapter.MAX_SELECT_COUNT);
        startActivityForResult(intent, REQUEST_PHOTO_PICKER_CODE);
    }
}

}
