package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the WeChat SDK (which can't be had) and for the WeChat app on the device. A sign-in
 * request (SendAuth.Req) is answered as WeChat answers it: the WeChat user signed in on the device
 * (system property waimai.wechat.user) agrees, the stand-in asks the OAuth server (system property
 * waimai.wechat, the stand-in in stubs/server) for an authorization code for that user, and starts
 * the app's wxapi.WXEntryActivity with the answer, which handleIntent hands to its handler as a
 * SendAuth.Resp. With waimai.wechat.answer=cancel the user cancels (errCode ERR_USER_CANCEL);
 * without a server to ask the answer is ERR_COMM. WeChat pay (PayReq) can't be had: sendReq does not
 * take it, so nothing is paid.
 */
public class WXAPIFactory {
	/** The OAuth server's address (as in WechatModel). */
	public static final String SERVER = "waimai.wechat";
	/** The WeChat user signed in on the device. */
	public static final String USER = "waimai.wechat.user";
	public static final String DEFAULT_USER = "wx_xiaoming";
	/** "cancel": the user cancels the sign-in in WeChat. */
	public static final String ANSWER = "waimai.wechat.answer";

	private static final String EXTRA_TYPE = "_wxapi_standin_type";
	private static final String EXTRA_ERRCODE = "_wxapi_standin_errcode";
	private static final String EXTRA_CODE = "_wxapi_standin_code";

	private WXAPIFactory() {
	}

	/** The kind of a share's answer (SendMessageToWX in the real SDK). */
	private static final int SHARE_TYPE = 2;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandIn(context, appId);
	}

	private static class StandIn implements IWXAPI {
		private final Context context;
		private String appId;

		StandIn(Context context, String appId) {
			this.context = context.getApplicationContext();
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		/** Takes a sign-in request; any other (WeChat pay) is not taken. */
		@Override
		public boolean sendReq(BaseReq req) {
			if (!(req instanceof SendAuth.Req)) {
				return false;
			}
			final SendAuth.Req auth = (SendAuth.Req) req;
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Intent answer = authorize(auth);
					main.post(new Runnable() {
						@Override
						public void run() {
							context.startActivity(answer);
						}
					});
				}
			}).start();
			return true;
		}

		/** What WeChat answers to the sign-in request, as the intent that it starts. */
		private Intent authorize(SendAuth.Req req) {
			Intent intent = entry(context, SendAuth.TYPE);
			String server = System.getProperty(SERVER);
			if ("cancel".equals(System.getProperty(ANSWER))) {
				intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
				return intent;
			}
			if (server == null) {
				intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_COMM);
				Log.w("WXAPIFactory", "no WeChat server set (" + SERVER + ")");
				return intent;
			}
			try {
				String user = System.getProperty(USER, DEFAULT_USER);
				JSONObject answer = get(server + "/connect/oauth2/authorize?appid=" + enc(appId)
						+ "&scope=" + enc(req.scope) + "&state=" + enc(req.state) + "&user=" + enc(user));
				if (answer.has("code")) {
					intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
					intent.putExtra(EXTRA_CODE, answer.getString("code"));
				} else {
					intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_AUTH_DENIED);
					Log.w("WXAPIFactory", answer.optString("errmsg"));
				}
			} catch (Exception e) {
				intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_COMM);
				Log.w("WXAPIFactory", e);
			}
			return intent;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent != null && intent.getIntExtra(EXTRA_TYPE, 0) == SHARE_TYPE) {
				BaseResp resp = new BaseResp() {
				};
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_COMM);
				handler.onResp(resp);
				return true;
			}
			if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != SendAuth.TYPE) {
				return false;
			}
			SendAuth.Resp resp = new SendAuth.Resp();
			resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_COMM);
			resp.code = intent.getStringExtra(EXTRA_CODE);
			handler.onResp(resp);
			return true;
		}
	}

	/** WeChat hands the answer to a share (sent through Umeng) back to the app's WXEntryActivity. */
	public static void answerShare(Context context) {
		Intent intent = entry(context, SHARE_TYPE);
		intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
		context.startActivity(intent);
	}

	/** The intent that starts the app's wxapi.WXEntryActivity with an answer of that kind. */
	private static Intent entry(Context context, int type) {
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_TYPE, type);
		return intent;
	}

	private static String enc(String s) throws Exception {
		return s == null ? "" : URLEncoder.encode(s, "UTF-8");
	}

	private static JSONObject get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			c.disconnect();
		}
	}
}
