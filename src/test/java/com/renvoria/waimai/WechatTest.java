package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.RegisterActivity;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.WechatModel;
import com.renvoria.waimai.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import server.WechatOAuth;

/** WeChat sign-in from MainActivity → mine → LoginActivity, against the WeChat stand-ins. */
public class WechatTest extends TestSupport {
	private LoginActivity login;

	@Before
	public void startWechat() throws Exception {
		WechatOAuth.start();
	}

	@After
	public void signOutOfWechat() {
		// Cleared so the next test's sign-in does not see this test's user or answer.
		System.clearProperty(WXAPIFactory.USER);
		System.clearProperty(WXAPIFactory.ANSWER);
	}

	@Test
	public void boundMemberSignsIn() throws Exception {
		WXEntryActivity entry = signInWith("wx_xiaoming");
		waitFor(() -> Global.token != null);
		// wx_xiaoming is bound to member 1, so the app takes that member's token.
		assertEquals(server.store.find("members", "uid", "1").get("token").getAsString(), Global.token);
		// peek leaves the intent in place for getNextStartedActivity below.
		waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newWechatUserBindsAMobile() throws Exception {
		WXEntryActivity entry = signInWith("wx_xiaohong");
		waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
		RegisterActivity bind = next(entry, RegisterActivity.class);
		assertEquals("微信绑定", text(bind, R.id.title_name));
		type(bind, R.id.login_phonenumber, "13900000003");
		bind.findViewById(R.id.code).performClick();
		waitFor(() -> "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()));
		type(bind, R.id.login_verifynumber,
				server.store.find("sms", "mobile", "13900000003").get("code").getAsString());
		bind.findViewById(R.id.login).performClick();
		waitFor(() -> Global.token != null);
		JsonObject member = server.store.find("members", "wx_openid", "o_xiaohong");
		assertEquals("13900000003", member.get("mobile").getAsString());
		assertEquals("u_xiaohong", member.get("wx_unionid").getAsString());
		assertEquals(member.get("token").getAsString(), Global.token);
		assertEquals(MainActivity.class.getName(),
				shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelledSignInStaysLoggedOut() throws Exception {
		// Set before signInWith, since the answer intent is produced inside it.
		System.setProperty(WXAPIFactory.ANSWER, "cancel");
		WXEntryActivity entry = signInWith("wx_xiaoming");
		// The loading dialog shown at the button tap must be closed again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(entry.isFinishing());
		assertFalse(login.isFinishing());
		assertNull(Global.token);
		assertNull(shadowOf(entry).getNextStartedActivity());
		// Member 1's token stays the empty one it was seeded with.
		assertEquals("", server.store.find("members", "uid", "1").get("token").getAsString());
	}

	@Test
	public void unreachableWechatServerSaysSo() throws Exception {
		Intent answer = wechatAnswer("wx_xiaoming");
		// A free port that is closed again at once, so connections to it are refused; this is the
		// same trick that offline() uses.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty(WechatModel.SETTING, "http://127.0.0.1:" + closed.getLocalPort());
		closed.close();
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		WechatOAuth.start();
		waitFor(() -> entry.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Global.token);
		assertFalse(login.isFinishing());
	}

	/** MainActivity → mine → LoginActivity → WeChat button; WeChat's answer opens WXEntryActivity. */
	private WXEntryActivity signInWith(String wechatUser) throws Exception {
		// Built with the answer as its intent, as WeChat opens the app's entry screen.
		return Robolectric.buildActivity(WXEntryActivity.class, wechatAnswer(wechatUser)).setup().get();
	}

	/** The intent with which WeChat answers the WeChat button of LoginActivity. */
	private Intent wechatAnswer(String wechatUser) throws Exception {
		System.setProperty(WXAPIFactory.USER, wechatUser);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_mine).performClick();
		// Nobody is logged in (startServer cleared the account), so the title opens LoginActivity.
		main.findViewById(R.id.mine_title).performClick();
		login = next(main, LoginActivity.class);
		login.findViewById(R.id.login_wechat).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The answer is started on the application, not from LoginActivity, so it is read from the
		// application's shadow.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
