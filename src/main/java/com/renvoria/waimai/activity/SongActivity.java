/*
 * Runs an errand order screen for sending an item. The user picks pickup and delivery points on a
 * map, pickup and delivery times from a wheel dialog, a weight, a photo and a voice note, then
 * submits them as one multipart order. On creation it loads a price config from the server.
 * computeFee turns weight and the distance between the two points into a fee, and that fee becomes
 * minFee, the floor above which the seek bar lets the user raise the fee. Map and image results
 * come back through onActivityResult into shared fields (coordinates, paths, times, fee text),
 * which onClick checks before request builds the upload.
 */
package com.renvoria.waimai.activity;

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
import com.renvoria.waimai.R;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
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
 * All clicks go through one onClick switch keyed by view id. It is registered for the back icon,
 * the submit button, the image picker and the four time and address rows.
 */
public class SongActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView title_text;
	private ImageView title_back;
	private ImageView addimage;
	private EditText getNameEdit,outNameEdit;
	private EditText getPhoneEdit,outphoneEdit;
	private EditText getPlateEdit,outPlateEdit;
	private EditText requireEdit;
	private EditText getAddrEdit,outAddrEdit;
	private EditText weightEdit;
	/**
	 * Distance between the pickup and delivery points from Utils.Distance, truncated to an int. It
	 * stays 0 until both points are chosen, and is also 0 when they are less than one unit apart,
	 * which the label shows as less than 1 km.
	 */
	private int dis;
	/**
	 * Whole number parsed from weightEdit on each edit. It stays 0 until a value is typed, and
	 * submit refuses while it is 0.
	 */
	private int weight;
	private LinearLayout getTimeLay,outTimeLay;
	private LinearLayout getAddrLay,outAddrLay;
	private TextView getTimeText,outTimeText;
	private Button button;
	private ArrayList<String> mSelectPath;
	private TextView one_number,two_number,thre_number,four_number,five_number;
	  private TextView txttime;
	 private LinearLayout sound_file;
		private TextView moneyText;
		private TextView distanceText;
	    private View animView;
	    private SeekBar seekBar = null;
	    /**
	     * Recording length in whole seconds, sent as voice_time in the order JSON.
	     */
	    private int voice_time;
		private static final int REQUEST_IMAGE = 2;
		/**
		 * Delivery coordinates from the map screen. The fee code and the submit check treat a
		 * latitude of 0 as not chosen.
		 */
		private double outlat,outlng;
		/**
		 * Pickup coordinates from the map screen, with the same zero-means-unset rule as the
		 * delivery pair.
		 */
		private double getlat,getlng;
	    RecordButton Recordbutton;
	    /**
	     * Single file that RecordButton saves to, that playback reads and that request uploads as
	     * the voice part. Every recording on this screen uses this one path.
	     */
	    String path = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/brivevel.mp3";
	
		/**
		 * Set to path only after a finished recording is found on disk, and cleared by the long
		 * press. Submit uses it only as a has-recording check; the upload reads path itself.
		 */
		private String voicePath;
	/**
	 * Path of the picked image, set in onActivityResult and uploaded as the photo part.
	 */
	private String photoPath;
	public static String[] dayContent = null;
	public static String[] hourContent = null;
	public static String[] minuteContent = null;
	/**
	 * Timestamps chosen in the wheel dialog: time for the get row, o_time for the out row. Both
	 * are 0 until chosen and both go into the order JSON.
	 */
	long time,o_time;
	@Override
	protected void onResume() {
		super.onResume();
		// Ties MediaManager playback to the activity lifecycle: paused in onPause, resumed here,
		// released in onDestroy.
		MediaManager.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MediaManager.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MediaManager.release();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_song);
		initView();
	}
	
	private void initView(){
	   requestPaoTuiData(); 	
	   title_text=(TextView) findViewById(R.id.title_name);
	   title_text.setText("帮我送");
	   title_back=(ImageView) findViewById(R.id.title_back);
	   title_back.setOnClickListener(this);
	   
	   seekBar=(SeekBar) findViewById(R.id.seekBarId);
	   one_number=(TextView) findViewById(R.id.one_number);
	   two_number=(TextView) findViewById(R.id.two_number);
	   thre_number=(TextView) findViewById(R.id.thre_number);
	   four_number=(TextView) findViewById(R.id.four_number);
	   five_number=(TextView) findViewById(R.id.five_number);
	   // The bar spans 0 to 50, so dragging can add at most 50 minus start_price to the fee. The
	   // five tick labels from setSeekBar cover minFee to minFee+40.
	   seekBar.setMax(50);
	    seekBar.setOnSeekBarChangeListener(seekBarListener);
	    moneyText = (TextView) findViewById(R.id.money_text);
	    distanceText = (TextView) findViewById(R.id.distance_text);

	    button=(Button) findViewById(R.id.button);
	    button.setOnClickListener(this);
	   

	    addimage = (ImageView) findViewById(R.id.addimage);
		addimage.setOnClickListener(this);
			
	    Recordbutton=(RecordButton) findViewById(R.id.microphone);
	    Recordbutton.setSavePath(path);

		Recordbutton.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {

			    @Override
				public void onFinishedRecord(String audioPath
						, long seconds) {
			    // Treats the reported length as milliseconds and truncates it to whole seconds:
			    // 4500 becomes 4 and the label reads 4s.
			    long sec=seconds/1000;
			    voice_time=(int)sec;
			    soundUse(voice_time+"s");
					

				}
			});
		  txttime=(TextView) findViewById(R.id.time_text);
		  sound_file = (LinearLayout) findViewById(R.id.yuying);
	       animView = findViewById(R.id.id_recoder_anim);
	       // Hides the playback row, deletes the recording and clears voicePath, so a submit asks
	       // for a new one. Returning false leaves the long press unconsumed.
	       sound_file.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					sound_file.setVisibility(View.GONE) ;
					File file = new File(path);
					
					file.delete();
					voicePath = null;
					return false;
				}
		  });
	       
	       getPlateEdit=(EditText) findViewById(R.id.get_plate);
	       outPlateEdit=(EditText) findViewById(R.id.out_plate);
	       
	       getNameEdit=(EditText) findViewById(R.id.get_name);
	       outNameEdit=(EditText) findViewById(R.id.out_name);
	       
	       getPhoneEdit=(EditText) findViewById(R.id.get_phone);
	       outphoneEdit=(EditText) findViewById(R.id.out_phone);
	    
	       
	       requireEdit=(EditText) findViewById(R.id.require_Edit);
	       moneyText=(TextView) findViewById(R.id.money_text);
	       weightEdit=(EditText) findViewById(R.id.weight_Edit);
	       weightEdit.addTextChangedListener(new TextWatcher() {
	   		
	   		@Override
	   		public void onTextChanged(CharSequence s, int start, int before, int count) {
	   			
	   		}
	   		@Override
	   		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	   			
	   		}
	   		@Override
	   		public void afterTextChanged(Editable s) {
	   			// Recomputes distance and fee on every weight edit, but only once both map points
	   			// are set and the weight is non-zero. Otherwise the shown fee and distance keep
	   			// their previous values.
	   			if (!TextUtils.isEmpty(weightEdit.getText().toString().trim())) {
					weight=Integer.parseInt(weightEdit.getText().toString().trim());
					if (outlat!=0&&getlat!=0&&weight!=0) {
						dis = (int) Utils.Distance(getlat, getlng, outlat, outlng);
		           		String distancString ;
		        		if (dis == 0) {
		        			distancString = "小于1千米";
						} else {
							// dis is an int, so this pattern prints two zero decimals: 5 becomes
							// 5.00.
							DecimalFormat df = new DecimalFormat("0.00");
		        			distancString = df.format(dis) + "千米";
						}
		        		 distanceText.setText(distancString);
		        		computeFee(weight,dis);
					}
					   
				}
	   
	   		}
	   	});
	       getTimeText=(TextView) findViewById(R.id.get_time);
	       outTimeText=(TextView) findViewById(R.id.out_time);
	       getAddrEdit=(EditText) findViewById(R.id.get_addr);
	       outAddrEdit=(EditText) findViewById(R.id.out_addr);
	       getTimeLay=(LinearLayout) findViewById(R.id.get_time_layout);
	       outTimeLay=(LinearLayout) findViewById(R.id.out_time_layout);
	       getAddrLay=(LinearLayout) findViewById(R.id.get_addr_layout);
	       outAddrLay=(LinearLayout) findViewById(R.id.out_addr_layout);
	       
	       getTimeLay.setOnClickListener(this);
	       outTimeLay.setOnClickListener(this);
	       getAddrLay.setOnClickListener(this);
	       outAddrLay.setOnClickListener(this);
	          
	}
  
	
	/**
	 * Called when a recording finishes. It shows the playback row only if the file exists at path,
	 * so a recording that left no file keeps voicePath unset and submit still asks for a voice
	 * note. The time argument is the label text, such as 4s.
	 */
	private void soundUse(final String time) {
		File file1 = new File(path);
		if (file1.exists()) {
			voicePath=path;
			sound_file.setVisibility(View.VISIBLE);
			txttime.setText(time);
			animView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resets the previously animated view to its static background before starting
					// again. v is the clicked view, so looking up its own id returns that same
					// view.
					if (animView != null) {
						animView.setBackgroundResource(R.drawable.audio1_l);
						animView = null;
					}
					animView = v.findViewById(R.id.id_recoder_anim);
					animView.setBackgroundResource(R.drawable.customer_audio_bg_l);
					final AnimationDrawable animation = (AnimationDrawable) animView
							.getBackground();
					animation.start();
					// The completion callback stops the animation and restores the static
					// background once playback ends.
					MediaManager.playSound(path,
							new MediaPlayer.OnCompletionListener() {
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button:
			// Only a logged-in user reaches validation. Otherwise the else branch sets
			// Global.ENTRY_ORDER and opens the login screen instead of submitting.
			if (AccountInfo.getInstance().isLogin()) {
					String get_time = getTimeText.getText().toString().trim();
					String out_time = outTimeText.getText().toString().trim();
					String get_addr = getAddrEdit.getText().toString().trim();
					String get_plate =getPlateEdit.getText().toString().trim();
					String get_name =getNameEdit.getText().toString().trim();
					String get_phone = getPhoneEdit.getText().toString().trim();
					String out_addr = outAddrEdit.getText().toString().trim();
					String out_plate = outPlateEdit.getText().toString().trim();
					String out_name = outNameEdit.getText().toString().trim();
					String out_phone = outphoneEdit.getText().toString().trim();
					String require = requireEdit.getText().toString().trim();
					
					String money =moneyText.getText().toString().trim();
					
					// Checks run in a fixed order, and the first empty field shows its toast and
					// returns, so each tap shows at most one message. The trim() calls above make
					// whitespace-only input count as empty.
					if (get_time == null || get_time.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"取件时间不能为空", Toast.LENGTH_SHORT).show();
						

						return;
					}
					if (out_time == null || out_time.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"送件时间不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (get_addr == null || get_addr.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"取件地不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (get_plate == null || get_plate.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"取件门牌号不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (get_name == null || get_name.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"取件联系人不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (get_phone == null || get_phone.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"取件联系人手机号不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (out_addr == null || out_addr.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"送件地不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (out_plate == null || out_plate.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"送件门牌号不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (out_name == null || out_name.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"送件联系人不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (out_phone == null || out_phone.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"送件联系人手机号不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					if (require == null || require.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"要求不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					// money is whatever moneyText currently shows, including the currency sign, as
					// last set by computeFee or the seek bar. It is sent as paotui_amount without
					// parsing.
					if (money == null || money.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"跑腿费用不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
									

					if (weight == 0) {
						Toast.makeText(getApplicationContext(),
								"物重不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Rejects when either point has not been picked.
					if (outlat==0||getlat==0) {
						Toast.makeText(getApplicationContext(),
								"距离不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// photoPath comes only from the image picker result, and voicePath only from a
					// recording that soundUse found on disk.
					if (photoPath == null || photoPath.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"图片不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if (voicePath == null || voicePath.length() <= 0) {
						Toast.makeText(getApplicationContext(),
								"语音不能为空", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Arguments go in this order: pickup address, plate, name and phone, then the
					// same four for delivery, then the requirement text and the fee. request maps
					// them to JSON keys.
					request("paotui/song", get_addr,get_plate,get_name,get_phone,out_addr,out_plate,out_name
							,out_phone,require, money);
				
		        
			

			}else {//进去登陆界面
				Global.ENTRY_ORDER=true;
				Intent i = new Intent(SongActivity.this, LoginActivity.class);
				startActivity(i);
			}

		break;
			case R.id.title_back:
				this.finish();
				break;
			
			case R.id.addimage:
				// Configures the picker for a single image with the camera option. The result
				// arrives in onActivityResult under REQUEST_IMAGE.
				Intent intent1 = new Intent(SongActivity.this, MultiImageSelectorActivity.class);
				// whether show camera
				intent1.putExtra("show_camera", true);
				// max select image amount
				intent1.putExtra("max_select_count", 1);
				// select mode
				intent1.putExtra("select_count_mode", MultiImageSelectorActivity.MODE_SINGLE);
				// default select images
				intent1.putExtra("default_list", 1);

				startActivityForResult(intent1, REQUEST_IMAGE);
				break;
			case R.id.get_addr_layout:
				// Both address rows open MapActivity with request code 0 and a table extra of get
				// or out. The result comes back with RESULT_ADDRESS and that table value, so
				// onActivityResult knows which point to fill.
				Intent in=new Intent(SongActivity.this,MapActivity.class);
				in.putExtra("table", "get");
				in.putExtra("type", "song");
				startActivityForResult(in, 0);
				
				break;
			case R.id.out_addr_layout:
				Intent in1=new Intent(SongActivity.this,MapActivity.class);
				in1.putExtra("table", "out");
				in1.putExtra("type", "song");
				startActivityForResult(in1, 0);
				
				break;
			case R.id.out_time_layout:
				// The type argument decides whether the confirmed time goes to o_time (out) or
				// time (get).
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
	 * Sends the order as one multipart POST: common client fields, the photo and voice files, and
	 * a data field holding the order JSON. The o_-prefixed address, house, contact, mobile and
	 * coordinates come from the pickup fields; the unprefixed ones come from the delivery fields.
	 */
	private void request(String api,String addr,String house,String contact,String mobile,String busi_addr,String busi_house,String busi_contact
			,String busi_mobile,String service_intro,String amount){
		RequestParams params = new RequestParams(SongActivity.this);
		JSONObject obj=new JSONObject();
		try {
			obj.put("o_time",o_time);
			obj.put("time",time);
			obj.put("o_addr",addr);
			obj.put("o_house",house);
			obj.put("o_contact",contact);
			obj.put("o_mobile",mobile);
			obj.put("o_lng",getlng);
			obj.put("o_lat",getlat);
			obj.put("lng",outlng);
			obj.put("lat",outlat);
			obj.put("addr",busi_addr);
			obj.put("house",busi_house);
			obj.put("contact",busi_contact);
			obj.put("mobile",busi_mobile);
			obj.put("intro",service_intro);
			obj.put("voice_time",voice_time);
			obj.put("paotui_amount",amount);
			
		} catch (JSONException e) {
			// A JSONException is only printed, and the request still goes out with the keys added
			// before it.
			e.printStackTrace();
		}
		String data=obj.toString();
		params.put("CLIENT_VAR", "1.0");
		params.put("CITY_ID",Global.city_id);
		params.put("CLIENT_API", Global.CUSTOM);
		params.put("TOKEN", Global.token);
		params.put("CLIENT_OS", Global.ANDROID);
		params.put("API",api);
		// Both files are attached by path. onClick has already required photoPath and voicePath,
		// but the voice part reads path directly.
		params.put("photo", new File(photoPath));
		params.put("voice", new File(path));
		params.put("data", data);
		// Shown before posting; each outcome callback below dismisses it.
		ProgressHUD.showLoadingMessage(SongActivity.this, "正在下单...", false);
		HttpRequest.post("https://www.shop.example/api.php", params, new BaseHttpRequestCallback<UploadResponse>() {

			@Override
			public void onSuccess(UploadResponse uploadResponse) {
				super.onSuccess(uploadResponse);
				// Only a message equal to success counts as placed. The screen then opens
				// RunOrderActivity and finishes, so back does not return to the filled form. Any
				// other message is appended to the failure toast.
				if(uploadResponse.message.equals("success")) {
					ProgressHUD.dismiss();
					Toast.makeText(getBaseContext(), "下单成功", Toast.LENGTH_SHORT).show();
					Intent intent =new Intent();
					intent.setClass(SongActivity.this,RunOrderActivity.class);
					startActivity(intent);
					finish();
				} else {
					ProgressHUD.dismiss();
					Toast.makeText(getApplicationContext(), "下单失败"+uploadResponse.message, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
		    public void onFailure(int errorCode, String msg){
				super.onFailure(errorCode,msg);
				ProgressHUD.dismiss();
				Toast.makeText(getBaseContext(), "下单失败，请重新尝试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(int progress, long networkSpeed, boolean done) {

			}
		});
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on resultCode rather than requestCode. The map result is recognised by
        // RESULT_ADDRESS alone, while the image branch also checks REQUEST_IMAGE.
        switch (resultCode){
        	case MapActivity.RESULT_ADDRESS:
    			Bundle b=data.getExtras();
    			// The table extra echoes which row opened the map. Any value other than out is
    			// treated as the pickup point.
    			if (b.getString("table").equals("out")) {
    				outAddrEdit.setText(b.getString("Snippet"));
            		outlat=b.getDouble("lat");
            		outlng=b.getDouble("lng");
            		// Distance and fee are recomputed only when both points are known, so the
            		// first chosen point just fills its address. While weight is 0, computeFee
            		// adds no weight surcharge as long as start_kg is not negative.
            		if (outlat!=0&&getlat!=0) {
    					dis = (int) Utils.Distance(getlat, getlng, outlat, outlng);
                		String distancString ;
                		if (dis == 0) {
                			distancString = "小于1千米";
    					} else {
    						DecimalFormat df = new DecimalFormat("0.00");
                			distancString = df.format(dis) + "千米";
    					}
                		distanceText.setText(distancString);
                		computeFee(weight,dis);
    				}
							
						}else {
							// Mirrors the branch above for the pickup point, with the same
							// distance label and fee update.
							getAddrEdit.setText(b.getString("Snippet"));
		            		getlat=b.getDouble("lat");
		            		getlng=b.getDouble("lng");
		            		if (outlat!=0&&getlat!=0) {
		    					dis = (int) Utils.Distance(getlat, getlng, outlat, outlng);
		    					
		                		String distancString ;
		                		if (dis == 0) {
		                			distancString = "小于1千米";
		    					} else {
		    						DecimalFormat df = new DecimalFormat("0.00");
		                			distancString = df.format(dis) + "千米";
		    					}
		                		distanceText.setText(distancString);
		                		computeFee(weight,dis);
		    				}
							
						}
            		
               		
                break;
            case Activity.RESULT_OK:
                if (requestCode == REQUEST_IMAGE) {
                    // The picker was limited to one image, so joining the list yields that single
                    // path.
                    mSelectPath = data.getStringArrayListExtra("select_result");
                    StringBuilder sb = new StringBuilder();
                    for (String p: mSelectPath) {
                        sb.append(p);
                    }
                    photoPath = sb.toString();
                    // Shows a 100x100 thumbnail; request uploads the full file from photoPath.
                    Bitmap bmp= convertToBitmap(photoPath, 100 , 100);
                    addimage.setImageBitmap(bmp);
                }
                break;

            default:
                break;
        }
    }
    
    
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            System.out.println("start: => " + seekBar.getProgress());
        }
        
        // Keeps the fee at or above minFee, which the bar shows at start_price. Above it, the shown
        // fee is minFee plus the progress beyond start_price. With start_price 10, minFee 20 and
        // progress 30, the text is 40￥. Snapping back with setProgress(start_price) calls this
        // method again with that progress. That call takes the first branch and stops there.
        // Until the price config has loaded the bar sets no fee.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	Log.d("123123123",minFee+"");
        	if (paotuiInfo == null) {
        		return;
        	}
        	// the fee can't be set below the computed price
        	if (seekBar.getProgress()<=Integer.parseInt(paotuiInfo.start_price)) {
        		seekBar.setProgress(Integer.parseInt(paotuiInfo.start_price));
        		 moneyText.setText(minFee+"￥");
			}else {
				moneyText.setText(""+(minFee+progress-Integer.parseInt(paotuiInfo.start_price))+"￥");

			}
            
        }
    };
    /**
     * Labels the five tick marks 10 apart starting at minFee: with minFee 20 they read 20, 30, 40,
     * 50 and 60. It only sets text and does not move the bar.
     */
    private void setSeekBar(int minFee){
		one_number.setText(""+minFee+"￥");
		two_number.setText(""+(minFee+10)+"￥");
		thre_number.setText(""+(minFee+20)+"￥");
		four_number.setText(""+(minFee+30)+"￥");
		five_number.setText(""+(minFee+40)+"￥");
	}
    
    /**
     * Decodes in two passes. The first pass reads only the image size; the second decodes with
     * inSampleSize set to the larger of the width and height ratios, truncated. A 400x300 image
     * with w and h of 100 gives ratios 4 and 3, so sample size 4, a 100x75 decode, then a stretch
     * to exactly 100x100. An image within the bounds keeps scale 0, which BitmapFactory treats as
     * a sample size of 1.
     */
    public Bitmap convertToBitmap(String path, int w, int h) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// 设置为ture只获取图片大小
    	opts.inJustDecodeBounds = true;
    	opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	// 返回为空
    	BitmapFactory.decodeFile(path, opts);
    	int width = opts.outWidth;
    	int height = opts.outHeight;
    	float scaleWidth = 0.f, scaleHeight = 0.f;
    	if (width > w || height > h) {
    	scaleWidth = ((float) width) / w;
    	scaleHeight = ((float) height) / h;
    	}
    	opts.inJustDecodeBounds = false;
    	float scale = Math.max(scaleWidth, scaleHeight);
    	opts.inSampleSize = (int)scale;
    	WeakReference<Bitmap> weak = new WeakReference<Bitmap>(BitmapFactory.decodeFile(path, opts));
    	return Bitmap.createScaledBitmap(weak.get(), w, h, true);
    	}

    	 /**
    	  * Its string fields start_price, start_kg, addkg_price, start_km and addkm_price are
    	  * parsed as ints each time they are used.
    	  */
    	 PaotuiInfo paotuiInfo;
    	 /**
    	  * Stays 0 until the config loads.
    	  */
    	 private int minFee=0;
    	  /**
    	   * The callback uses seekBar and the tick label views. initView assigns them after this
    	   * call returns, before Retrofit delivers the callback on the main thread. Only error "0"
    	   * loads the config; otherwise paotuiInfo stays null and computeFee() shows no fee.
    	   */
    	  private void requestPaoTuiData() {
  		    ApiModule.apiService().requestData("paotui/price_formula_config", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, new Callback<JHRepo>() {

  		        @Override
  		        public void success(JHRepo jhRepo, Response response) {
  		            if(jhRepo.error.equals("0"))
  		            {
  		                paotuiInfo = jhRepo.data.cfg;
  		                Log.d("123123123",paotuiInfo.start_price);
  		                // When this changes the progress, onProgressChanged runs while minFee
  		                // still holds its old value. The fee text it writes is replaced by the
  		                // computeFee call below.
  		                seekBar.setProgress(Integer.parseInt(paotuiInfo.start_price));
	minFee=Integer.parseInt(paotuiInfo.start_price);
	setSeekBar(minFee);
  		               // With zero weight and zero distance no surcharge applies, as long as
  		               // start_kg and start_km are not negative. So this resets minFee to
  		               // start_price and shows that as the fee.
  		               computeFee(0,0);
  		            }
  		            else
  		                Log.d("123123123","errorrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr");
  		        }

  		        // A network failure is only logged and not retried, so nothing later on this
  		        // screen sets a computed fee.
  		        @Override
  		        public void failure(RetrofitError error) {
  		           Log.e("++++++++","errorrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr="+error.getMessage());
  		        }
  		    });
  		}
  		/**
  		 * Computes the fee from the server price config: start_price, plus addkg_price for each kg
  		 * above start_kg, plus addkm_price for each km above start_km. With start_price 10,
  		 * start_kg 5, addkg_price 2, start_km 3 and addkm_price 3, weight 7 and distance 5 give 10
  		 * + 4 + 6 = 20. The result also becomes minFee, the lowest fee the seek bar allows, and
  		 * relabels the tick marks. Until requestPaoTuiData has loaded paotuiInfo it shows nothing
  		 * and returns 0. Every config field must parse as an int.
  		 */
  		public int computeFee(int x, int y){
  			if (paotuiInfo == null) {
  				return 0;
  			}

  			int startKg = Integer.parseInt(paotuiInfo.start_kg);
  	        int addKg =  Integer.parseInt(paotuiInfo.addkg_price);
  	        int startKm = Integer.parseInt(paotuiInfo.start_km);
  	        int addKm =  Integer.parseInt(paotuiInfo.addkm_price);
  	        int kgfee = 0;
  	        int kmfee = 0;
  	        int amount =0;
  	        // Only weight and distance above the included amounts are charged. At or below them
  	        // the surcharge stays 0 and never goes negative.
  	        if (x - startKg > 0)
  	        {
  	            kgfee = (x - startKg) * addKg;
  	        }
  	        if (y - startKm > 0)
  	        {
  	            kmfee = (y - startKm) * addKm;
  	        }
  	        amount = Integer.parseInt(paotuiInfo.start_price) + kgfee + kmfee;
  	        // Showing amount, relabelling the ticks and raising minFee together make the seek bar
  	        // floor follow the latest weight and distance, even if the user had dragged the fee
  	        // higher. The thumb position is not changed here.
  	        moneyText.setText(""+amount+"￥");
			   setSeekBar(amount);	
			   minFee=amount;
  	        System.out.println("计算结果： "+amount);
  			return amount;
  	    }
    /**
     * Formats a Unix time in seconds in the device's default time zone. It returns only the HH:mm
     * part, characters 11 to 15 of the yyyy-MM-dd HH:mm:ss string, and returns null only when
     * formatting throws.
     */
    public static String getTime(int timestamp) {
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String time = null;
		try {
			  String date = sdf.format(new java.sql.Timestamp(secondsToMillis(timestamp)));

			  String hour = date.substring(11, 16);
			  String month = date.substring(5, 7);
			  String day = date.substring(8, 10);
			  return hour;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
    /**
     * Widens to long before multiplying, so 2,000,000,000 seconds gives 2,000,000,000,000 instead
     * of overflowing int.
     */
    public static long secondsToMillis(int i) {
		  long result = i;
		  result *= 1000;
		  return result;
		}
	/**
	 * Shows a three-wheel dialog for the day (today, tomorrow, the day after), the hour 00-23 and
	 * the minute 00-59. On confirm it writes the label to textView and the computed timestamp to
	 * time or o_time, depending on type.
	 */
	private void setTime(final TextView textView,final String type) {
		  List<String> dayContent = new ArrayList<String>();
		  dayContent.add("今天");
		  dayContent.add("明天");
		  dayContent.add("后天");
		// 小时
		  Calendar calendar = Calendar.getInstance();
		  int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		  int curMinute = calendar.get(Calendar.MINUTE);
		  List<String> hourContent = new ArrayList<String>();
		  // Zero-pads values below 10 so the labels read 00 to 23; the minute list below follows
		  // the same rule for 00 to 59.
		  for (int i = 0; i < 24; i++) {
			    if(i<10){
			    hourContent.add("" + "0"+i);
			    }
			    else{
			    hourContent.add("" + i);	
			    	}
			  }
		// 分钟
		  List<String> minuteContent = new ArrayList<String>();
		  for (int i = 0; i < 60; i++) {
			    if(i<10){
				    minuteContent.add("" + "0"+i);
				    }
				    else{
				    minuteContent.add("" + i);	
				    	}
			  }

		  LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  View formView = inflater.inflate(R.layout.time_picker, null);
		  final CycleWheelView dayWheel = (CycleWheelView) formView
		    .findViewById(R.id.cycleWheelView);

		  final CycleWheelView hourWheel = (CycleWheelView) formView
		    .findViewById(R.id.cycleWheelView1);

		  final CycleWheelView minuteWheel = (CycleWheelView) formView
		    .findViewById(R.id.cycleWheelView2);

		  AlertDialog.Builder builder = new AlertDialog.Builder(SongActivity.this);
		  builder.setView(formView);

		//day	
		  dayWheel.setLabels(dayContent);
		  try {
		   dayWheel.setWheelSize(3);
		  } catch (CycleWheelView.CycleWheelViewException e) {
		   e.printStackTrace();
		  }
		//hour
		  hourWheel.setLabels(hourContent);
		  try {
		   hourWheel.setWheelSize(3);
		  } catch (CycleWheelView.CycleWheelViewException e) {
		   e.printStackTrace();
		  }
		//minute
		  minuteWheel.setLabels(minuteContent);
		  try {
		   minuteWheel.setWheelSize(3);
		  } catch (CycleWheelView.CycleWheelViewException e) {
		   e.printStackTrace();
		  }

		  
		 
		//day 
		  dayWheel.setCycleEnable(true);
		  // Each wheel starts at its first label: today, 00 and 00.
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
		//hour 
		  
		 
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
		//minute 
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

		 
		  
		 
		  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		   @Override
		   public void onClick(DialogInterface dialog, int which) {

		    String day  =  dayWheel.getSelectLabel();
		    String hour = hourWheel.getSelectLabel();
		    String minut = minuteWheel.getSelectLabel();
		   
		   
		    Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day1 = calendar.get(Calendar.DAY_OF_MONTH);
				// Builds today's date with the chosen hour and minute and converts it with
				// Utils.convertTime. Its result is parsed as a long below, so it has to be all
				// digits.
				String s_str = year + "-" + month + "-" +day1+ " "
						+ hour+":"+minut;
				String str=day+" "+hour+":"+minut;
				 System.out.println("now-->"+s_str);
				String nowl = Utils.convertTime(s_str, "yyyy-MM-dd HH:mm");
				 System.out.println("now-->"+nowl);
		    long nowd=0;
		    // Tomorrow and the day after add 86400 and 172800, one and two days in seconds, to
		    // today's value, so the stored time counts in seconds. If the day label matches none
		    // of the three, nowd stays 0.
		    if(day.equals("今天")){
		      nowd=Long.parseLong(nowl);
		     
		     System.out.println("today-->"+nowd);
		    }
		    else if (day.equals("明天")) {
		      nowd=Long.parseLong(nowl)+86400;
		     System.out.println("nowl-->"+nowd);
		     String nows=Utils.convertDate(nowd, "yyyy-MM-dd HH:mm");
		       System.out.println("nowd-->"+nows);
		    }else if (day.equals("后天")) {
		      nowd=Long.parseLong(nowl)+172800;
		     System.out.println("nowl-->"+nowd);
		     String nows=Utils.convertDate(nowd, "yyyy-MM-dd HH:mm");
		       System.out.println("nowd-->"+nows);
		    }
		    if (type.equals("get")) {
		    	time=nowd;
		    	   System.out.println("ssss-->"+time);
			}else if (type.equals("out")) {
				o_time=nowd;
				 System.out.println("ssss-->"+o_time);
					
			}
		    // The row shows the day label plus hour and minute, while the timestamp is kept only
		    // in time or o_time for the order JSON.
		    textView.setText(str);
		    dialog.cancel();
		   }
		  };
		  
		  DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {

		   @Override
		   public void onClick(DialogInterface dialog, int which) {
		    dialog.dismiss();
		   }
		  };
		  
		  

		  builder.setPositiveButton("确定", listener);
		  builder.setNegativeButton("取消", listener2);
		  builder.show();
		 }

}
