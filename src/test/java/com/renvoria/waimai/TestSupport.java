package com.renvoria.waimai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import server.ShopServer;

/**
 * Base of the app's tests: the stand-in server runs in-process on a loopback port, its state and
 * the app's login are reset before each test, and waitFor idles the main looper until retrofit's
 * answer has come.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
	protected ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start();
		server.reset();
		Global.API_URL = server.url;
		Global.token = null;
		WaiMaiApplication.cookieStore = null;
		AccountInfo.getInstance().clearAccount();
	}

	/** Closes a loading dialog left showing, which the next test (a new looper) could not close. */
	@After
	public void closeLoading() {
		ProgressHUD.dismiss();
	}

	/** Idles the main looper until the condition holds (at most 10 seconds). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the server's answer");
			}
			Thread.sleep(20);
		}
	}

	/** Logs the seeded member in, as a finished sign-in leaves the app. */
	protected JsonObject login() {
		JsonObject member = server.store.find("members", "uid", "1");
		member.addProperty("token", "token-1");
		Global.token = "token-1";
		UserInfos user = new UserInfos();
		user.token = "token-1";
		user.nickname = member.get("nickname").getAsString();
		AccountInfo.getInstance().saveAccount(user);
		return member;
	}
}
