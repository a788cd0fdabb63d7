/*
 * Exercises the mine tab of MainActivity and the screens its rows and buttons start, through
 * Robolectric and against the seeded test server store. openMine stores a fresh controller in
 * main, and openRow taps a row of mine_listview by position and returns the started activity
 * through next. Paged screens are checked after seedTwoPages has raised collections, notices and
 * points log lines to twelve each, so a first page of ten and a second of two exist. rows counts
 * only real rows of a pull-to-refresh list. Failures come from offline(), and writing its return
 * value back to Global.API_URL lets retries succeed.
 */
package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.activity.AboutActivity;
import com.renvoria.waimai.activity.CollectActivity;
import com.renvoria.waimai.activity.HelpCenterActivity;
import com.renvoria.waimai.activity.IntegralActivity;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.NoticeCenterActivity;
import com.renvoria.waimai.activity.OrderDetailsActivity;
import com.renvoria.waimai.activity.ShareAboutActivity;
import com.renvoria.waimai.activity.ShareActivity;
import com.renvoria.waimai.activity.ShopActivity;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.wxapi.WXEntryActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import server.Store;

/** The mine tab and its entries: collections, notices, points log, invite and share, help, about. */
public class MineTest extends TestSupport {
	/**
	 * Set by openMine. Tests call pause().resume() on it to make MainActivity refresh its counts.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void loggedOutMineTab() {
		openMine();
		// A logged-out mine page shows the login prompt, zero points, money and red packets, and
		// no title_right view.
		assertEquals("立即登录", text(main.get(), R.id.mine_login_status));
		assertEquals("0分", text(main.get(), R.id.mine_myintegral));
		assertEquals("0.00元", text(main.get(), R.id.mine_mymoney));
		assertEquals("0个", text(main.get(), R.id.mine_myredpaper));
		assertEquals(View.GONE, main.get().findViewById(R.id.title_right).getVisibility());
	}

	@Test
	public void collectionsListTheShopsAndOpenOne() throws Exception {
		login();
		// a shop without comments: its praise rate is 0
		server.store.array("collects").add(Store.obj("uid", "1", "shop_id", "2"));
		// Mine row 2 opens CollectActivity for a logged-in member; loggedOutUserIsSentToLogin
		// shows it opens LoginActivity otherwise.
		CollectActivity collect = openRow(2, CollectActivity.class);
		ListView list = ((PullToRefreshListView) collect.findViewById(R.id.listview)).getRefreshableView();
		waitFor(() -> rows(list) == 1);
		// The pull-to-refresh ListView has header views, so the first real row sits at
		// getHeaderViewsCount(), not at 0.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("老北京面馆", ((TextView) row.findViewById(R.id.home_shop_name)).getText().toString());
		// A null view is enough here: the click handler reads only the position, shifted past the
		// headers.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		ShopActivity shop = next(collect, ShopActivity.class);
		assertEquals(2, shop.getIntent().getIntExtra("shop_id", 0));
		// Shop 2 has no comments, so its praise is passed as "0.0".
		assertEquals("0.0", shop.getIntent().getStringExtra("praise"));
		assertEquals("老北京面馆", text(shop, R.id.title_name));
		assertEquals("营业时间:10:00-21:00", text(shop, R.id.shop_hours));
	}

	@Test
	public void readingAnOrderNoticeOpensTheOrderAndLowersTheUnreadCount() throws Exception {
		login();
		openMine();
		// The seeded member starts with two unread notices, and the count is filled after a
		// request, hence the wait.
		waitFor(() -> "2".equals(text(main.get(), R.id.title_msg)));
		main.get().findViewById(R.id.title_notice).performClick();
		NoticeCenterActivity notices = next(main.get(), NoticeCenterActivity.class);
		ListView list = ((PullToRefreshListView) notices.findViewById(R.id.notice_listView)).getRefreshableView();
		waitFor(() -> rows(list) == 3);
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first, null, list);
		assertEquals("订单已送达", ((TextView) row.findViewById(R.id.notice_title)).getText().toString());
		list.performItemClick(null, first, 0);
		// Opening an order notice marks it read on the server before the order screen starts, so
		// the start is awaited separately.
		waitFor(() -> "1".equals(server.store.find("msgs", "message_id", "1").get("is_read").getAsString()));
		Intent order = waitForStart(notices);
		assertEquals(OrderDetailsActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("1001", order.getStringExtra("order_id"));
		// read again: it stays read, and the mine page counts one unread notice
		list.performItemClick(null, first, 0);
		waitForStart(notices);
		assertEquals("1", server.store.find("msgs", "message_id", "1").get("is_read").getAsString());
		// Pausing and resuming MainActivity makes it reload the unread count: two before, one
		// after.
		main.pause().resume();
		waitFor(() -> "1".equals(text(main.get(), R.id.title_msg)));
	}

	@Test
	public void pointsLogAndItsButtonShowThePointsMall() throws Exception {
		login();
		openMine();
		main.get().findViewById(R.id.mine_myintegral).performClick();
		IntegralActivity integral = next(main.get(), IntegralActivity.class);
		// The total of 500 arrives asynchronously, and the two log lines come with it.
		waitFor(() -> "500".equals(text(integral, R.id.integral)));
		ListView list = (ListView) integral.findViewById(R.id.listview);
		// This list is a plain ListView without pull-to-refresh headers, so getCount is the number
		// of lines.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("订单1001消费送积分", ((TextView) row.findViewById(R.id.balance_intro)).getText().toString());
		// The first line is the points a member earned from order 1001, shown with a leading +.
		assertEquals("+29", ((TextView) row.findViewById(R.id.balance_number)).getText().toString());
		integral.findViewById(R.id.integral_button).performClick();
		// The button finishes IntegralActivity and switches MainActivity to the found tab, hiding
		// the mine page.
		assertTrue(integral.isFinishing());
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.main_found).getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.main_mine).getVisibility());
	}

	@Test
	public void inviteAndShareToWechat() throws Exception {
		login();
		ShareAboutActivity about = openRow(4, ShareAboutActivity.class);
		// The invite summary comes from a request. Only its start, one person invited, and the
		// 5.00 earned are checked.
		waitFor(() -> text(about, R.id.tv_share_count_person).startsWith("累计邀请1人"));
		assertEquals("5.00", text(about, R.id.tv_share_count_money));
		about.findViewById(R.id.button).performClick();
		ShareActivity share = next(about, ShareActivity.class);
		assertEquals("邀请好友领红包", text(share, R.id.share_title));
		assertEquals("http://www.shop.example/invite?uid=1", text(share, R.id.share_url));
		// POSTED collects every share across tests, so the index taken before the click picks out
		// this test's post.
		int before = UMSocialService.POSTED.size();
		share.findViewById(R.id.share_weixin).performClick();
		UMSocialService.Post post = UMSocialService.POSTED.get(before);
		assertEquals(SHARE_MEDIA.WEIXIN, post.platform);
		assertEquals("邀请好友领红包", post.content);
		assertEquals("http://www.shop.example/invite?uid=1", post.media.getTargetUrl());
		assertEquals("http://www.shop.example/attachs/share/invite.png", post.media.getImageUrl());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// WeChat answers the share through the app's WXEntryActivity, which hands it to Umeng's handler.
		WXEntryActivity entry = next(share, WXEntryActivity.class);
		// WXEntryActivity finishes right after handing the answer on.
		assertTrue(entry.isFinishing());
	}

	@Test
	public void helpAndAbout() throws Exception {
		HelpCenterActivity help = openRow(6, HelpCenterActivity.class);
		assertEquals("服务中心", text(help, R.id.title_name));
		String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
		// The help page address comes from the configured server URL, with /help/index in place of
		// /api.php.
		assertEquals(server.url.replace("/api.php", "/help/index"), url); // the setting's server
		// The page is fetched from the test server; the \A delimiter reads the whole stream as one
		// token.
		try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
			assertTrue(page.useDelimiter("\\A").next().contains("如何下单"));
		}
		// openRow builds a new MainActivity each time, so this second row needs no navigation
		// back.
		AboutActivity about = openRow(5, AboutActivity.class);
		assertEquals("外卖", text(about, R.id.about_name));
		assertEquals("版本 1.0", text(about, R.id.about_version));
	}

	@Test
	public void loggedOutUserIsSentToLogin() {
		// The row that opens collections for a member starts LoginActivity when no one is logged
		// in; next checks the started class.
		openRow(2, LoginActivity.class);
	}

	@Test
	public void pullingUpAnEmptyCollectionSaysThereIsNoMore() throws Exception {
		login();
		CollectActivity collect = openRow(2, CollectActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) collect.findViewById(R.id.listview);
		// The member has no collections, so the list is empty apart from its header and footer.
		assertEquals(0, rows(list.getRefreshableView()));
		// a finger pulls the list up from its bottom and lets go
		int x = list.getWidth() / 2, y = list.getHeight() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Thirty moves of 20 pixels each drag the finger 600 pixels up over 600 ms.
		for (int dy = 20; dy <= 600; dy += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y - dy, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y - 600, 0));
		// Idling the main looper for a second runs the release animation and the posted refresh
		// callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(list.getRefreshableView()));
		// An empty next page is reported by a toast, not by the no-network panel.
		assertEquals(View.GONE, collect.findViewById(R.id.no_network).getVisibility());
	}

	@Test
	public void failedRequestShowsNoNetworkAndFreshRetries() throws Exception {
		login();
		server.store.array("collects").add(Store.obj("uid", "1", "shop_id", "1"));
		openMine();
		// The URL is broken before the row is tapped, so the collection screen's very first load
		// fails.
		String url = offline();
		((ListView) main.get().findViewById(R.id.mine_listview)).performItemClick(null, 2, 2);
		CollectActivity collect = next(main.get(), CollectActivity.class);
		View panel = collect.findViewById(R.id.no_network);
		PullToRefreshListView list = (PullToRefreshListView) collect.findViewById(R.id.listview);
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		// While the panel shows, the list itself is hidden.
		assertEquals(View.GONE, list.getVisibility());
		Global.API_URL = url;
		collect.findViewById(R.id.fresh).performClick();
		waitFor(() -> rows(list.getRefreshableView()) == 1);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void pagedListsComeBackAtPageOneWithEachRowOnce() throws Exception {
		login();
		seedTwoPages();
		// Screens are built directly rather than through the mine tab, since only their paging is
		// under test.
		ActivityController<CollectActivity> collect = Robolectric.buildActivity(CollectActivity.class).setup();
		pageThenComeBack(collect, R.id.listview);
		ActivityController<NoticeCenterActivity> notices = Robolectric.buildActivity(NoticeCenterActivity.class).setup();
		pageThenComeBack(notices, R.id.notice_listView);
	}

	@Test
	public void aFailedPageThenRetryShowsPageOneOnceAndPagingGoesOn() throws Exception {
		login();
		seedTwoPages();
		IntegralActivity integral = Robolectric.buildActivity(IntegralActivity.class).setup().get();
		// The points screen pulls through its scrollView but shows rows in a plain ListView, so
		// the pull view and the list are passed separately.
		failPageThenRetry(integral, R.id.scrollView, (ListView) integral.findViewById(R.id.listview));
		CollectActivity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
		failPageThenRetry(collect, R.id.listview,
				((PullToRefreshListView) collect.findViewById(R.id.listview)).getRefreshableView());
		NoticeCenterActivity notices = Robolectric.buildActivity(NoticeCenterActivity.class).setup().get();
		failPageThenRetry(notices, R.id.notice_listView,
				((PullToRefreshListView) notices.findViewById(R.id.notice_listView)).getRefreshableView());
	}

	/** Twelve collected shops, notices and points log lines: a page of ten and one of two. */
	private void seedTwoPages() {
		// Twelve copies of shop 1, with shop_id 20 to 31, are added and each one collected by uid
		// 1, so the collections become exactly 12.
		for (int i = 0; i < 12; i++) {
			JsonObject shop = Store.copy(server.store.find("shops", "shop_id", "1"));
			shop.addProperty("shop_id", "" + (20 + i));
			shop.addProperty("title", "店" + i);
			server.store.array("shops").add(shop);
			server.store.array("collects").add(Store.obj("uid", "1", "shop_id", "" + (20 + i)));
		}
		// Nine notices join the three seeded ones to make 12. They are marked read, so the unread
		// count is left unchanged.
		for (int i = 0; i < 9; i++) {
			server.store.array("msgs").add(Store.obj("message_id", "" + (20 + i), "uid", "1", "title", "通知" + i,
					"content", "", "type", "1", "order_id", "", "is_read", "1", "dateline", "1764000000"));
		}
		// Ten points lines join the two seeded ones to make 12.
		for (int i = 0; i < 10; i++) {
			server.store.array("jifen_logs").add(Store.obj("uid", "1", "intro", "积分" + i, "jifen", "+1",
					"dateline", "1764000000"));
		}
	}

	/** Pages up, leaves the screen (to a shop or a notice) and comes back to it. */
	private void pageThenComeBack(ActivityController<?> screen, int id) throws Exception {
		PullToRefreshListView view = (PullToRefreshListView) screen.get().findViewById(id);
		ListView list = view.getRefreshableView();
		waitFor(() -> rows(list) == 10);
		pullUp(view);
		waitFor(() -> rows(list) == 12);
		// Pausing and resuming reloads the list from page one.
		screen.pause().resume();
		// The wait ends on any change, and the assert then requires exactly 10, so a doubled or
		// appended page (22 or 12) would fail.
		waitFor(() -> rows(list) != 12);
		assertEquals(10, rows(list));
		// Paging still works after the reload, going from page one to 12 again.
		pullUp(view);
		waitFor(() -> rows(list) == 12);
	}

	/** The second page fails to come, the user taps retry, then pages up again. */
	private void failPageThenRetry(Activity screen, int pullId, ListView list) throws Exception {
		waitFor(() -> rows(list) == 10);
		View panel = screen.findViewById(R.id.no_network);
		String url = offline();
		pullUp(screen.findViewById(pullId));
		waitFor(() -> panel.getVisibility() == View.VISIBLE);
		// A failed page must also dismiss the loading dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog is gone
		Global.API_URL = url;
		screen.findViewById(R.id.fresh).performClick();
		// Retry reloads page one only: 10 rows, with the failed page neither added nor repeated.
		waitFor(() -> panel.getVisibility() == View.GONE);
		assertEquals(10, rows(list));
		pullUp(screen.findViewById(pullId));
		// The wait ends on any change from 10, and the assert requires the two rows of page two,
		// giving exactly 12.
		waitFor(() -> rows(list) != 10);
		assertEquals(12, rows(list));
	}

	/** What the pull-to-refresh view does when the user pulls up at its end. */
	private static void pullUp(View view) throws Exception {
		// Unlike MallTest's pullUp, the view is not first put into its refreshing state; only the
		// private listener is called, through reflection.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2) listener.get(view)).onPullUpToRefresh((PullToRefreshBase) view);
	}

	private void openMine() {
		// Replaces any earlier controller, so each call starts from a newly set-up MainActivity.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tab_mine).performClick();
	}

	/** Taps the row of the mine page's list and opens the screen it starts. */
	private <T extends Activity> T openRow(int position, Class<T> screen) {
		// Position is also passed as the id, and a null view works because the mine list's handler
		// reads only the position.
		openMine();
		((ListView) main.get().findViewById(R.id.mine_listview)).performItemClick(null, position, position);
		return next(main.get(), screen);
	}

	/** The rows of a pull-to-refresh list, without its loading header and footer. */
	private static int rows(ListView list) {
		// Header and footer views are counted by the adapter, so an adapter count of 12 with one
		// header and one footer gives 10 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Polls until the activity starts something. getNextStartedActivity consumes each intent, so a
	 * later call sees only newer starts, and the array lets the lambda store the result.
	 */
	private Intent waitForStart(Activity from) throws Exception {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}
}
