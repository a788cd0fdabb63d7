/*
 * Receives WeChat SDK callbacks and routes them by the global string Global.WX_TAG: in "Login"
 * mode it handles the auth response itself, and in any other mode it passes requests and responses
 * to the Umeng WeChat handler used for sharing. A successful login marks the saved account as
 * bound and exchanges the auth code through WechatModel for openid, unionid and a refresh token.
 * It then posts the two ids to the passport/wxlogin endpoint through ApiModule. The server reply
 * either opens RegisterActivity with the ids or saves the returned user and opens MainActivity.
 * The refresh_token field carries state from the first network call to the second.
 */
package com.renvoria.waimai.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.MainActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.RegisterActivity;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.model.WechatRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.utils.WechatModel;
import com.renvoria.waimai.widget.ProgressHUD;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    /**
     * Created only on the Login branch of onCreate, and onNewIntent's Login branch relies on it
     * having been set there.
     */
    private IWXAPI api;

    /**
     * Set in requestWechat's success callback and passed on to RegisterActivity by
     * requestWechatLogin.
     */
    String refresh_token;

    /**
     * Stays null when the Umeng config returns no handler of this type, and then share events are
     * dropped.
     */
    protected UMWXHandler mWxHandler = null;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.result);
        // The mode is read from a global string each time, so the same activity can switch paths
        // between onCreate and a later onNewIntent.
        if (Global.WX_TAG.equals("Login")) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

            api.handleIntent(this.getIntent(), this);
            finish();
        } else {
            initWXHandler();
            handleIntent(this.getIntent());
        }

    }

    protected void initWXHandler() {
        SocializeConfig mSocializeConfig = SocializeConfig.getSocializeConfig();
        SHARE_MEDIA mSHARE_MEDIA = SocializeConfig.getSelectedPlatfrom();
        // The request code selects which Umeng SSO handler is used: 10086 by default, and 10085
        // when the selected platform is WEIXIN_CIRCLE.
        int requestCode = 10086;
        if (mSHARE_MEDIA == SHARE_MEDIA.WEIXIN_CIRCLE) {
            requestCode = 10085;
        }
        UMSsoHandler handler = mSocializeConfig.getSsoHandler(requestCode);
        if (handler instanceof UMWXHandler) {
            mWxHandler = ((UMWXHandler) handler);
        }
    }

    /**
     * 分享时通过友盟微信处理器分发事件.
     */
    protected void handleIntent(Intent intent) {
        // Reads getIntent() rather than the parameter, so onNewIntent calls setIntent first to
        // make the two the same.
        IWXAPI api = getWXApi();
        if (api != null) {
            api.handleIntent(getIntent(), this);
        }
    }

    protected IWXAPI getWXApi() {
        // Returns null when no Umeng handler was found, so handleIntent then does nothing.
        return mWxHandler != null ? mWxHandler.getWXApi() : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (Global.WX_TAG.equals("Login")) {
            setIntent(intent);
            api.handleIntent(intent, this);

        } else {
            setIntent(intent);
            initWXHandler();
            handleIntent(intent);
        }

    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Only "Share" mode forwards requests and finishes the activity; other modes ignore
        // requests here.
        if (Global.WX_TAG.equals("Share")) {
            if (mWxHandler != null) {
                mWxHandler.getWXEventHandler().onReq(baseReq);
            }
            finish();
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (Global.WX_TAG.equals("Login")) {
            // Any code other than ERR_OK only dismisses the login screen's progress display, and
            // no account change or network call follows.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // bangding is set to true on either the stored account or a fresh empty one,
                // before any network call confirms the login.
                if (AccountInfo.getInstance().isLogin()) {
                    UserInfos account = AccountInfo.getInstance().loadAccount();
                    account.bangding = true;
                    AccountInfo.getInstance().saveAccount(account);

                } else {
                    UserInfos account = new UserInfos();
                    account.bangding = true;
                    AccountInfo.getInstance().saveAccount(account);
                }

                // The cast assumes that an OK response in Login mode is a SendAuth.Resp.
                String code = ((SendAuth.Resp) baseResp).code;
                LoginActivity.instance.dismess();
                //为了获取access_token 和 openid
                requestWechat(code);
            } else {
                LoginActivity.instance.dismess();
            }
        } else {
            // Any tag other than "Login" forwards the response to Umeng and closes this activity.
            if (mWxHandler != null) {
                mWxHandler.getWXEventHandler().onResp(baseResp);
            }
            finish();
        }

    }

    /*
       * 请求微信登录token和用户信息
       * openid unionid  access_token
       * */
    private void requestWechat(String code) {
        // Exchanges the one-time code for tokens, using grant type authorization_code.
        WechatModel.apiService().requestAccessWechat("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET", code, "authorization_code", new Callback<WechatRepo>() {
            @Override
            public void success(final WechatRepo wechatRepo, final Response response) {
                final String open_id = wechatRepo.openid;
                final String union_id = wechatRepo.unionid;
                refresh_token = wechatRepo.refresh_token;
                // The ids go on to the service login, while the refresh token waits in the field.
                requestWechatLogin(open_id, union_id);


            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure only an error message is shown, so the login stops here.
                ProgressHUD.showErrorMessage(WXEntryActivity.this, getString(R.string.error_network));
            }
        });
    }

    /*
      * 微信登录
      * openid unionid
      * */
    private void requestWechatLogin(final String openid, final String unionid) {
        // Builds the request body, for example {"wx_openid":"o1","wx_unionid":"u1"}.
        JSONObject obj = new JSONObject();
        try {
            obj.put("wx_openid", openid);
            obj.put("wx_unionid", unionid);
            ProgressHUD.showLoadingMessage(this, "正在登录...", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str = obj.toString();
        // Sends the client type, platform, version "1.0", the current token and city id along with
        // the JSON body.
        ApiModule.apiService().requestNeedData("passport/wxlogin", Global.CUSTOM, Global.ANDROID, "1.0", Global.token, Global.city_id, str, new Callback<JHRepo>() {
            @Override
            public void success(JHRepo jhRepo, Response response) {
                // Captures the cookie string only from the first response, when none is stored
                // yet.
                if (WaiMaiApplication.cookieStore == null) {
                    WaiMaiApplication.cookieStore = Utils.getCookieString(response);
                }
                ProgressHUD.dismiss();
                // The error string "0" means success, and any other value shows a toast with the
                // server message.
                if (jhRepo.error.equals("0")) {
                    // Any wxtype other than "wxbind" opens RegisterActivity titled for WeChat
                    // binding, carrying openid, unionid and the refresh token.
                    if (!jhRepo.data.wxtype.equals("wxbind")) {
                        Intent intent = new Intent();
                        intent.setClass(WXEntryActivity.this, RegisterActivity.class);
                        intent.putExtra("title", "微信绑定");
                        intent.putExtra("openid", openid);
                        intent.putExtra("unionid", unionid);
                        intent.putExtra("refresh_token", refresh_token);
                        startActivity(intent);
                    } else {
                        // This new object sets only nickname, face, mobile and token and leaves
                        // bangding unset.
                        UserInfos userInfos = new UserInfos();
                        userInfos.nickname = jhRepo.data.nickname;
                        userInfos.face = jhRepo.data.face;
                        userInfos.mobile = jhRepo.data.mobile;
                        userInfos.token = jhRepo.data.token;
                        // Copying the token into Global.token makes later requests use the new
                        // session.
                        Global.token = userInfos.token;
                        AccountInfo.getInstance().saveAccount(userInfos);
                        Intent intent = new Intent();
                        intent.setClass(WXEntryActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(getApplicationContext(),
                            "登录失败" +jhRepo.message,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A network failure only shows an error message and opens no other screen.
                ProgressHUD.showErrorMessage(WXEntryActivity.this, getString(R.string.error_network));//请求失败
            }
        });
    }
}
