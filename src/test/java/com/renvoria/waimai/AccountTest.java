/*
 * Runs the account screens end to end, starting from MainActivity's mine tab and going through
 * login, SMS login, sign-up, password reset, the user page and change of mobile. The tests click
 * the real views, fill fields with type, and read each SMS code from the records the test server
 * stores. They then check three things: the screen text, the server's stored member, sms and
 * invite records, and the token held in Global and in the saved AccountInfo. The main field keeps
 * the MainActivity controller that openMine builds, so assertMinePage can pause and resume that
 * same activity to make the mine page reload.
 */
package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.MdyPwdActivity;
import com.renvoria.waimai.activity.PhoneActivity;
import com.renvoria.waimai.activity.RegisterActivity;
import com.renvoria.waimai.activity.RegistersActivity;
import com.renvoria.waimai.activity.UserActivity;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;


import server.Store;

/** The account jobs (sign-up, SMS login, password reset, the mine page, change of mobile) from MainActivity. */
public class AccountTest extends TestSupport {
	/**
	 * Set by openMine; it stays null until a test opens the mine tab.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void signUpLogsTheNewMemberIn() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.login_register).performClick();
		RegistersActivity reg = next(login, RegistersActivity.class);
		type(reg, R.id.user_name, "13900000002");
		// The code is read from what the server stored for this mobile, so the test types exactly
		// the code that was issued.
		type(reg, R.id.user_code, smsCode(reg, R.id.code, "13900000002"));
		type(reg, R.id.user_pwd, "abc123");
		// The seeded member's uid, which the assertions below expect as the inviter.
		type(reg, R.id.user_pmid, "1"); // invited by the seeded member
		reg.findViewById(R.id.button).performClick();
		// Sign-up closes its own screen and, as the next assertion checks, the login screen under
		// it.
		waitFor(reg::isFinishing);
		assertTrue(login.isFinishing());
		JsonObject member = server.store.find("members", "mobile", "13900000002");
		assertEquals("abc123", member.get("passwd").getAsString());
		// Index 1, because the seeded invite is at index 0.
		JsonObject invite = server.store.array("invites").get(1).getAsJsonObject(); // after the seeded one
		assertEquals("1", invite.get("uid").getAsString());
		assertEquals(member.get("uid").getAsString(), invite.get("invitee_uid").getAsString());
		assertEquals(member.get("token").getAsString(), Global.token);
		// main was already set by openLogin, so this resumes the existing MainActivity instead of
		// building a new one.
		assertMinePage("13900000002");
	}

	@Test
	public void smsLoginSavesTheTokenAndShowsTheMinePage() throws Exception {
		RegisterActivity sms = openSmsLogin();
		assertEquals("短信登录", text(sms, R.id.title_name));
		type(sms, R.id.login_phonenumber, "13800000001");
		type(sms, R.id.login_verifynumber, smsCode(sms, R.id.code, "13800000001"));
		sms.findViewById(R.id.login).performClick();
		waitFor(sms::isFinishing);
		// The token the app keeps must be the one the server issued to member 1.
		assertEquals(server.store.find("members", "uid", "1").get("token").getAsString(), Global.token);
		// The token must also be in the persisted account, not only in the in-memory Global.
		assertEquals(Global.token, AccountInfo.getInstance().loadAccount().token);
		assertMinePage("小明");
	}

	@Test
	public void passwordResetSetsTheNewPassword() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.login_forget).performClick();
		MdyPwdActivity reset = next(login, MdyPwdActivity.class);
		type(reset, R.id.phonenumber, "13800000001");
		type(reset, R.id.codeEdt, smsCode(reset, R.id.codeBtn, "13800000001"));
		type(reset, R.id.oldpwd, "654321");
		type(reset, R.id.newpwd, "654321");
		reset.findViewById(R.id.confirmBtn).performClick();
		waitFor(reset::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("654321", server.store.find("members", "uid", "1").get("passwd").getAsString());
	}

	@Test
	public void minePageShowsTheMemberAndUserActivityLogsOut() throws Exception {
		login();
		// Of the three messages, only one belongs to member 1 and is unread, and the page is
		// expected to show 1. Member 1 has two red packets, one with order_id "0" and one with
		// "7", and the page is also expected to show 1.
		JsonArray msgs = new JsonArray(), hongbao = new JsonArray();
		msgs.add(Store.obj("uid", "1", "is_read", "0"));
		msgs.add(Store.obj("uid", "1", "is_read", "1"));
		msgs.add(Store.obj("uid", "2", "is_read", "0"));
		hongbao.add(Store.obj("uid", "1", "order_id", "0", "ltime", "4102444800"));
		hongbao.add(Store.obj("uid", "1", "order_id", "7", "ltime", "4102444800"));
		server.store.root.add("msgs", msgs);
		server.store.root.add("hongbao", hongbao);
		openMine();
		// Waiting on the balance means member/info has answered before the other fields are
		// checked.
		waitFor(() -> "100.00".equals(text(main.get(), R.id.mine_mymoney)));
		assertEquals("小明", text(main.get(), R.id.mine_login_status));
		assertEquals("500", text(main.get(), R.id.mine_myintegral));
		assertEquals("1", text(main.get(), R.id.mine_myredpaper));
		assertEquals("1", text(main.get(), R.id.title_msg));
		main.get().findViewById(R.id.mine_title).performClick();
		UserActivity user = next(main.get(), UserActivity.class);
		waitFor(() -> "13800000001".equals(text(user, R.id.user_mobile)));
		assertEquals("小明", text(user, R.id.user_nickname));
		user.findViewById(R.id.user_logout).performClick();
		assertTrue(user.isFinishing());
		assertNull(Global.token);
		assertFalse(AccountInfo.getInstance().isLogin());
		// Resuming makes the mine page reload, and after logout it must show the logged-out label.
		main.pause().resume();
		assertEquals("立即登录", text(main.get(), R.id.mine_login_status));
	}

	@Test
	public void changeOfMobile() throws Exception {
		login();
		openMine();
		main.get().findViewById(R.id.mine_title).performClick();
		UserActivity user = next(main.get(), UserActivity.class);
		user.findViewById(R.id.user_change_phone).performClick();
		PhoneActivity phone = next(user, PhoneActivity.class);
		type(phone, R.id.login_phonenumber, "13900000009");
		type(phone, R.id.login_verifynumber, smsCode(phone, R.id.code, "13900000009"));
		phone.findViewById(R.id.login).performClick();
		waitFor(phone::isFinishing);
		assertEquals("13900000009", server.store.find("members", "uid", "1").get("mobile").getAsString());
		assertEquals("13900000009", AccountInfo.getInstance().loadAccount().mobile);
	}

	@Test
	public void emptyPhoneGetsNoCode() throws Exception {
		RegisterActivity sms = openSmsLogin();
		sms.findViewById(R.id.code).performClick();
		assertEquals("手机号为空!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.store.array("sms").size());
	}

	@Test
	public void shortPhoneGetsNoCode() throws Exception {
		RegisterActivity sms = openSmsLogin();
		type(sms, R.id.login_phonenumber, "1380000");
		sms.findViewById(R.id.code).performClick();
		assertEquals("手机号长度为11位!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.store.array("sms").size());
	}

	@Test
	public void wrongCodeDoesNotLogIn() throws Exception {
		RegisterActivity sms = openSmsLogin();
		type(sms, R.id.login_phonenumber, "13800000001");
		String code = smsCode(sms, R.id.code, "13800000001");
		// Picks whichever of the two codes differs from the real one, so the entry is always
		// wrong.
		type(sms, R.id.login_verifynumber, code.equals("11111") ? "22222" : "11111");
		sms.findViewById(R.id.login).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(sms.isFinishing());
		assertNull(Global.token);
		// The stored token stays the empty string, so no session was handed out.
		assertEquals("", server.store.find("members", "uid", "1").get("token").getAsString());
	}

	@Test
	public void codeIsTakenOnAScreenMadeAnew() throws Exception {
		RegisterActivity sms = openSmsLogin();
		type(sms, R.id.login_phonenumber, "13800000001");
		// The code is requested on the first screen but typed and sent on a new instance built
		// from the same intent.
		RegisterActivity smsAgain = anew(sms, "13800000001", smsCode(sms, R.id.code, "13800000001"));
		waitFor(smsAgain::isFinishing);
		assertEquals(server.store.find("members", "uid", "1").get("token").getAsString(), Global.token);
		// main is still the controller that openSmsLogin opened, so the mine row is on that
		// activity.
		main.get().findViewById(R.id.mine_title).performClick();
		UserActivity user = next(main.get(), UserActivity.class);
		user.findViewById(R.id.user_change_phone).performClick();
		PhoneActivity phone = next(user, PhoneActivity.class);
		type(phone, R.id.login_phonenumber, "13900000009");
		PhoneActivity phoneAgain = anew(phone, "13900000009", smsCode(phone, R.id.code, "13900000009"));
		waitFor(phoneAgain::isFinishing);
		assertEquals("13900000009", server.store.find("members", "uid", "1").get("mobile").getAsString());
		// A one-element array lets the anonymous callback hand the reply back to the test.
		JHRepo[] reply = new JHRepo[1]; // the code goes to the phone, not to the app
		ApiModule.apiService().requestNeedData("magic/sendsms", Global.CUSTOM, Global.ANDROID, "1.0", Global.token,
				Global.city_id, "{\"mobile\":\"13900000009\"}", new Callback<JHRepo>() {
					public void success(JHRepo repo, Response response) {
						reply[0] = repo;
					}

					public void failure(RetrofitError error) {
					}
				});
		waitFor(() -> reply[0] != null);
		// Beyond the UI flow, sendsms is called directly to check that its reply data carries no
		// code.
		assertNull(reply[0].data.code);
	}

	@Test
	public void signUpWithTheNetworkDownSaysSo() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.login_register).performClick();
		RegistersActivity reg = next(login, RegistersActivity.class);
		type(reg, R.id.user_name, "13900000002");
		type(reg, R.id.user_code, smsCode(reg, R.id.code, "13900000002"));
		type(reg, R.id.user_pwd, "abc123");
		// The code was fetched while the server was reachable; only the sign-up request itself
		// goes out with the network down.
		offline();
		reg.findViewById(R.id.button).performClick();
		waitFor(() -> reg.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
		// The failure must also close the loading dialog, not just show the toast.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The sign-up screen stays open so the user can try again.
		assertFalse(reg.isFinishing());
	}

	@Test
	public void errorAnswerAfterTheAppIsLeft() throws Exception {
		login();
		// With the stored token changed, the token the app holds no longer matches the server's.
		server.store.find("members", "uid", "1").addProperty("token", "token-2"); // signed in elsewhere since
		synchronized (server) { // the server answers once the user has backed out of the app
			Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		}
		// The toast still appears even though the activity that sent the request is already
		// destroyed.
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** MainActivity, its mine tab. */
	private void openMine() {
		// setup runs the activity through create, start and resume.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tab_mine).performClick();
	}

	/** MainActivity → mine tab → the member row, which sends a logged-out user to LoginActivity. */
	private LoginActivity openLogin() {
		openMine();
		main.get().findViewById(R.id.mine_title).performClick();
		// With no one logged in, the member row leads to the login screen.
		return next(main.get(), LoginActivity.class);
	}

	private RegisterActivity openSmsLogin() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.login_sms).performClick();
		return next(login, RegisterActivity.class);
	}

	/** Asks for a code with the button and returns the code that the server "sent" to the mobile. */
	private String smsCode(Activity screen, int button, String mobile) throws Exception {
		screen.findViewById(button).performClick();
		waitFor(() -> "获取验证码成功".equals(ShadowToast.getTextOfLatestToast()));
		return server.store.find("sms", "mobile", mobile).get("code").getAsString();
	}

	/** The screen made anew with its intent (as when the system let it go while the user read the SMS), then sent. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T anew(T screen, String mobile, String code) {
		// The cast is unchecked because getClass gives only Class<? extends Activity>; the screen
		// is rebuilt with the same intent as the first one.
		T again = (T) Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().get();
		type(again, R.id.login_phonenumber, mobile);
		type(again, R.id.login_verifynumber, code);
		again.findViewById(R.id.login).performClick();
		return again;
	}

	/** Back on MainActivity: the mine page shows the member's name from member/info. */
	private void assertMinePage(String name) throws Exception {
		// This opens the mine tab only when the test has not opened it already.
		if (main == null) {
			openMine();
		}
		// Pausing and resuming refetches member/info, which is how the new name reaches the page.
		main.pause().resume();
		waitFor(() -> name.equals(text(main.get(), R.id.mine_login_status)));
	}


}
