package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvoria.waimai.model.AccountInfo;
import com.renvoria.waimai.model.UserInfos;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.WaiMaiApplication;
import com.renvoria.waimai.widget.ProgressHUD;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import server.ShopServer;

/**
 * Base of the app's tests: the stand-in server runs in-process on a loopback port, its state and
 * the app's login are reset before each test, the device is given a position, and waitFor idles the main looper until retrofit's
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
		// The device stands near the seeded shops.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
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

	/** Points the app at a port where no server answers; returns the server's address. */
	protected static String offline() throws Exception {
		String url = Global.API_URL;
		ServerSocket closed = new ServerSocket(0);
		Global.API_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/api.php";
		closed.close();
		return url;
	}

	/** The screen that the given one started last, as the system would start it. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The view of the screen's fragment of that class. */
	protected static View page(FragmentActivity activity, Class<? extends Fragment> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no page " + type.getSimpleName());
	}

	/** Lays the screen out, as drawing it would (pagers and recycler views add their pages then). */
	protected void layout(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		waitFor(() -> true);
	}

	/** The first view of that class in the tree. */
	protected static <T extends View> T first(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = first(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
