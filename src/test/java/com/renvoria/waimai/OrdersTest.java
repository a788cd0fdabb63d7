/*
 * Covers the orders tab and what hangs off it: the under-way and finished lists, one order's
 * progress and details pages, cancelling, confirming, urging, complaining, reviewing with photos,
 * and the shop's comment list. Each test first changes the fake server's JSON store
 * (server.store), then drives the screens and checks the store and the views. Helpers open the tab
 * (ordersTab, openOrders), open one order (openOrder, orderScreen), and fake a finger pull on a
 * PullToRefresh view (pull). Paging tests add deep copies of stored orders or comments to pass the
 * 10-row page size. Other tests break the network or the token and then restore Global.API_URL or
 * Global.token.
 */
package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.activity.ComplainActivity;
import com.renvoria.waimai.activity.EvaluationMerchantActivity;
import com.renvoria.waimai.activity.OrderDetailsActivity;
import com.renvoria.waimai.activity.WaitEvaluateActivity;
import com.renvoria.waimai.fragment.OrderDetailsFragment;
import com.renvoria.waimai.fragment.OrderScheduleFragment;
import com.renvoria.waimai.fragment.ShopEvaluationFragment;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** The orders tab: lists, one order's progress and details, its actions, complaint and comment. */
public class OrdersTest extends TestSupport {

	/**
	 * Three orders are under way (1001 to 1003), and two are finished or cancelled (1004, 1005).
	 */
	@Test
	public void listsOrdersUnderWayAndFinished() throws Exception {
		MainActivity main = openOrders();
		ListView doing = list(main, R.id.tocomplete_listview);
		waitFor(() -> doing.getAdapter().getCount() == 3);
		assertEquals("1001", order(doing, 0).order_id);
		assertEquals("川味小馆", text(row(doing, 0), R.id.shop_title));
		// The amount is shown with one decimal, "29.0", because the number is formatted and not
		// the stored string.
		assertEquals("￥29.0", text(row(doing, 0), R.id.amount)); // Data.amount is a number
		assertEquals("3份", text(row(doing, 0), R.id.product_number));
		main.findViewById(R.id.order_done).performClick();
		ListView done = list(main, R.id.complete_listview);
		waitFor(() -> done.getAdapter().getCount() == 2);
		assertTrue(text(row(done, 0), R.id.item_title).startsWith("订单已完成"));
		assertEquals("评价得积分", text(row(done, 0), R.id.button));
		assertTrue(text(row(done, 1), R.id.item_title).startsWith("订单已取消"));
	}

	@Test
	public void noOrdersShowsTheEmptyPanelAndItsWayToShop() throws Exception {
		// Replacing the array under the same key leaves member 1 with no orders at all.
		server.store.root.add("orders", new JsonArray());
		MainActivity main = openOrders();
		waitFor(() -> main.findViewById(R.id.nomsg).getVisibility() == View.VISIBLE);
		assertEquals("居然还没有新订单", text(main, R.id.nomsg_txt));
		main.findViewById(R.id.nomsg_commitbtn).performClick();
		// The empty panel's button starts MainActivity again.
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsProgressAndDetails() throws Exception {
		OrderDetailsActivity details = openOrder("1002");
		View schedule = page(details, OrderScheduleFragment.class);
		waitFor(() -> "配送开始".equals(text(schedule, R.id.schedule_status)));
		ListView timeline = (ListView) schedule.findViewById(R.id.schedule_listview);
		assertEquals(4, timeline.getAdapter().getCount());
		assertEquals("配送员已取货，正在配送", text(timeline.getAdapter().getView(0, null, timeline), R.id.schedule_status));
		assertEquals("13900000007", text(timeline.getAdapter().getView(0, null, timeline), R.id.schedule_phone_number));
		View page = page(details, OrderDetailsFragment.class);
		waitFor(() -> "订单配送中".equals(text(page, R.id.details_status)));
		assertEquals("甜心奶茶", text(page, R.id.details_shop_name));
		assertEquals("合计  ¥20.00", text(page, R.id.details_totalprice));
		assertEquals("订单号:1002", text(page, R.id.details_order_id));
		ListView goods = (ListView) page.findViewById(R.id.details_orderlist);
		assertEquals("珍珠奶茶", text(goods.getAdapter().getView(0, null, goods), R.id.common_tips));
		ListView buyer = (ListView) page.findViewById(R.id.details_buyer_msg);
		assertEquals("支付方式: 微信在线支付", text(buyer.getAdapter().getView(4, null, buyer), R.id.common_tips));
	}

	@Test
	public void cancelsAnOrderNotYetTaken() throws Exception {
		// Marks red packet 1 as used by order 1001, so cancelling can be seen to release it.
		server.store.find("hongbao", "hongbao_id", "1").addProperty("order_id", "1001"); // it used red packet 1
		OrderDetailsActivity details = openOrder("1001");
		View schedule = page(details, OrderScheduleFragment.class);
		waitFor(() -> "订单待接单".equals(text(schedule, R.id.schedule_status)));
		schedule.findViewById(R.id.schedule_exit_order).performClick();
		waitFor(() -> "订单已取消".equals(text(schedule, R.id.schedule_status)));
		assertEquals("退单成功", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, orderState("1001").get("order_status").getAsInt());
		// The refund brings the balance from 100.00 to 100.00 + 29.00 = 129.00.
		assertEquals("129.00", server.store.find("members", "uid", "1").get("money").getAsString());
		assertEquals("0", server.store.find("hongbao", "hongbao_id", "1").get("order_id").getAsString());
	}

	@Test
	public void refusesToCancelAnOrderTheShopHasTaken() throws Exception {
		OrderDetailsActivity details = openOrder("1001");
		View schedule = page(details, OrderScheduleFragment.class);
		waitFor(() -> "订单待接单".equals(text(schedule, R.id.schedule_status)));
		// The status changes after the screen has loaded, so the server turns down the cancel
		// request and the balance stays at 100.00.
		orderState("1001").addProperty("order_status", 1); // the shop takes it meanwhile
		schedule.findViewById(R.id.schedule_exit_order).performClick();
		waitFor(() -> "商家已接单，不能取消订单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, orderState("1001").get("order_status").getAsInt());
		assertEquals("100.00", server.store.find("members", "uid", "1").get("money").getAsString());
	}

	@Test
	public void confirmsDelivery() throws Exception {
		OrderDetailsActivity details = openOrder("1003");
		View schedule = page(details, OrderScheduleFragment.class);
		waitFor(() -> "配送完成".equals(text(schedule, R.id.schedule_status)));
		schedule.findViewById(R.id.schedule_service_pay).performClick();
		waitFor(() -> "订单完成".equals(text(schedule, R.id.schedule_status)));
		assertEquals("确认送达成功", ShadowToast.getTextOfLatestToast());
		assertEquals(8, orderState("1003").get("order_status").getAsInt());
		View page = page(details, OrderDetailsFragment.class);
		ListView buyer = (ListView) page.findViewById(R.id.details_buyer_msg);
		// Confirming adds a sixth buyer row. Row 5 holds the delivery time, formatted as
		// yyyy-MM-dd HH:mm.
		waitFor(() -> buyer.getAdapter().getCount() == 6);
		assertEquals("支付方式: 货到付款", text(buyer.getAdapter().getView(4, null, buyer), R.id.common_tips));
		assertTrue(text(buyer.getAdapter().getView(5, null, buyer), R.id.common_tips)
				.matches("送达时间: \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
	}

	@Test
	public void urgesAnOrderOnTheWay() throws Exception {
		OrderDetailsActivity details = openOrder("1002");
		View schedule = page(details, OrderScheduleFragment.class);
		waitFor(() -> "配送开始".equals(text(schedule, R.id.schedule_status)));
		schedule.findViewById(R.id.schedule_bottom_reminder).performClick();
		waitFor(() -> "催单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, orderState("1002").get("cuidan").getAsInt());
	}

	@Test
	public void complainsAboutAnOrder() throws Exception {
		OrderDetailsActivity details = openOrder("1002");
		View schedule = page(details, OrderScheduleFragment.class);
		waitFor(() -> "配送开始".equals(text(schedule, R.id.schedule_status)));
		schedule.findViewById(R.id.schedule_bottom_complain).performClick();
		ComplainActivity complain = next(details, ComplainActivity.class);
		ListView reasons = (ListView) complain.findViewById(R.id.lv_complain);
		reasons.getAdapter().getView(1, null, reasons).performClick();
		((EditText) complain.findViewById(R.id.et_complain_content)).setText("满30减5没有减");
		complain.findViewById(R.id.complain_commit).performClick();
		waitFor(complain::isFinishing);
		assertEquals("投诉提交成功", ShadowToast.getTextOfLatestToast());
		JsonObject saved = server.store.find("complaints", "order_id", "1002");
		assertEquals("商家参加了活动，但没有给优惠", saved.get("title").getAsString());
		assertEquals("满30减5没有减", saved.get("content").getAsString());
	}

	@Test
	public void evaluatesWithTwoPhotosThenTheShopShowsIt() throws Exception {
		MainActivity main = openOrders();
		main.findViewById(R.id.order_done).performClick();
		ListView done = list(main, R.id.complete_listview);
		waitFor(() -> done.getAdapter().getCount() == 2);
		row(done, 0).findViewById(R.id.button).performClick();
		EvaluationMerchantActivity evaluate = next(main, EvaluationMerchantActivity.class);
		((RatingBar) evaluate.findViewById(R.id.rating_bar_taste)).setRating(5);
		((RatingBar) evaluate.findViewById(R.id.rating_bar_service)).setRating(4);
		((EditText) evaluate.findViewById(R.id.envaluate_edit)).setText("鱼香肉丝很下饭");
		RecyclerView photos = (RecyclerView) evaluate.findViewById(R.id.recycler_view);
		// The RecyclerView has no children until it is laid out; after that child 0 is the add
		// tile.
		layout(evaluate);
		photos.getChildAt(0).findViewById(R.id.iv_photo).performClick(); // the add tile
		// Robolectric records the picker request without opening it, so the picker is built from
		// this intent below.
		Intent pick = shadowOf(evaluate).getNextStartedActivityForResult().intent;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Two files of 300 and 200 bytes, whose sizes must add up to 500 on the server.
		photo(dir, "a.jpg", 300);
		photo(dir, "b.jpg", 200);
		MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
		ListView images = first(picker.getWindow().getDecorView(), ListView.class);
		images.performItemClick(null, 0, 0);
		images.performItemClick(null, 1, 1);
		// The picker's first Button ends the choice, and the picker's result is then handed back
		// to the review screen by hand.
		first(picker.getWindow().getDecorView(), Button.class).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(evaluate).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals(3, photos.getAdapter().getItemCount()); // two photos and the add tile
		evaluate.findViewById(R.id.button).performClick();
		waitFor(evaluate::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		JsonObject comment = server.store.find("comments", "order_id", "1004");
		assertEquals(2, comment.getAsJsonArray("photos").size());
		assertEquals(5, comment.get("score_kouwei").getAsInt());
		assertEquals(1, orderState("1004").get("comment_status").getAsInt());
		assertEquals("521", server.store.find("members", "uid", "1").get("jifen").getAsString());
		int bytes = 0;
		// Adds the sizes of the first two attachments stored, which are the two uploads.
		for (int i = 0; i < 2; i++) {
			bytes += server.store.array("attachs").get(i).getAsJsonObject().get("size").getAsInt();
		}
		assertEquals(500, bytes); // both files arrived

		// A bare FragmentActivity hosts the shop's comment page for shop 1. commitNow makes its
		// view available at once.
		FragmentActivity shop = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ShopEvaluationFragment comments = new ShopEvaluationFragment(1, "0.9");
		shop.getSupportFragmentManager().beginTransaction().add(android.R.id.content, comments).commitNow();
		ListView shown = (ListView) comments.getView().findViewById(R.id.evaluation_lv);
		// Two stored comments plus the new one make 3 rows.
		waitFor(() -> shown.getAdapter().getCount() == 3);
		boolean found = false;
		for (int i = 0; i < shown.getAdapter().getCount(); i++) {
			found |= "鱼香肉丝很下饭".equals(((Data) shown.getAdapter().getItem(i)).content);
		}
		assertTrue(found);
	}

	@Test
	public void ordersThatComeAfterAnEmptyListAreShown() throws Exception {
		// Keeps the original array so it can be put back later to stand for orders placed
		// meanwhile.
		JsonArray orders = server.store.array("orders");
		server.store.root.add("orders", new JsonArray());
		ActivityController<MainActivity> main = ordersTab();
		waitFor(() -> main.get().findViewById(R.id.nomsg).getVisibility() == View.VISIBLE);
		server.store.root.add("orders", orders); // placed meanwhile
		// Returning to the screen reloads the tab, so the empty panel must give way to the list.
		main.pause().resume();
		ListView doing = list(main.get(), R.id.tocomplete_listview);
		waitFor(() -> doing.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.tocomplete_listview).getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.nomsg).getVisibility());
		// Emptying the store again makes the finished tab show the panel first, and then the same
		// check follows for that list.
		server.store.root.add("orders", new JsonArray());
		main.get().findViewById(R.id.order_done).performClick();
		waitFor(() -> main.get().findViewById(R.id.nomsg).getVisibility() == View.VISIBLE);
		server.store.root.add("orders", orders);
		main.pause().resume();
		ListView done = list(main.get(), R.id.complete_listview);
		waitFor(() -> done.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.complete_listview).getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.nomsg).getVisibility());
	}

	@Test
	public void finishedOrdersPageAgainFromTheStartAfterReturning() throws Exception {
		// 1004, 1005 and 9 copies of 1005 make 11 finished orders: a page of 10 plus 1.
		for (int i = 0; i < 9; i++) { // 11 finished orders: a full page and one more
			JsonObject copy = orderState("1005").deepCopy();
			copy.addProperty("order_id", "" + (3000 + i));
			server.store.array("orders").add(copy);
		}
		ActivityController<MainActivity> main = ordersTab();
		main.get().findViewById(R.id.order_done).performClick();
		ListView done = list(main.get(), R.id.complete_listview);
		PullToRefreshListView pull = (PullToRefreshListView) main.get().findViewById(R.id.complete_listview);
		waitFor(() -> done.getAdapter().getCount() == 10);
		pull(main.get(), pull, -600);
		waitFor(() -> done.getAdapter().getCount() == 11);
		// After the short last page, pulling from the end is turned off.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());
		// Returning reloads page 1 only (10 rows) and turns pulling up back on.
		main.pause().resume();
		waitFor(() -> done.getAdapter().getCount() == 10);
		assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());
		pull(main.get(), pull, -600);
		waitFor(() -> done.getAdapter().getCount() == 11);
		// With a full last page, pulling up finds nothing more and the list stays.
		server.store.array("orders").remove(server.store.array("orders").size() - 1);
		main.pause().resume();
		waitFor(() -> done.getAdapter().getCount() == 10);
		pull(main.get(), pull, -600);
		waitFor(() -> pull.getMode() == PullToRefreshBase.Mode.PULL_FROM_START && !pull.isRefreshing());
		assertEquals(10, done.getAdapter().getCount());
		assertEquals(View.VISIBLE, pull.getVisibility());
		assertEquals(View.GONE, main.get().findViewById(R.id.nomsg).getVisibility());
	}

	@Test
	public void aRefusedOrFailedLoadOfTheOrderListEndsItsPullAndAReturnShowsIt() throws Exception {
		ActivityController<MainActivity> main = ordersTab();
		ListView doing = list(main.get(), R.id.tocomplete_listview);
		PullToRefreshListView pull = (PullToRefreshListView) main.get().findViewById(R.id.tocomplete_listview);
		waitFor(() -> doing.getAdapter().getCount() == 3);
		// The server refuses this token. The pull must still stop spinning.
		Global.token = "token-expired";
		pull(main.get(), pull, 600);
		waitFor(() -> !pull.isRefreshing());
		Global.token = "token-1";
		offline();
		pull(main.get(), pull, 600);
		waitFor(() -> main.get().findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
		assertFalse(pull.isRefreshing());
		// Pointing the API back at the fake server lets the return reload the list, replacing the
		// no-network panel.
		Global.API_URL = server.url;
		main.pause().resume();
		waitFor(() -> pull.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.get().findViewById(R.id.no_network).getVisibility());
		assertEquals(3, doing.getAdapter().getCount());
	}

	@Test
	public void aReviewedOrderRowOpensNoReview() throws Exception {
		// Order 1005 is made finished and already reviewed, so its row offers no review.
		orderState("1005").addProperty("order_status", 8);
		orderState("1005").addProperty("comment_status", 1);
		MainActivity main = openOrders();
		main.findViewById(R.id.order_done).performClick();
		ListView done = list(main, R.id.complete_listview);
		waitFor(() -> done.getAdapter().getCount() == 2);
		View row = row(done, 0); // 1004, not yet reviewed
		// Passing row as convertView rebinds the view built for 1004 to 1005. Its button text and
		// click handling must follow the new order.
		done.getAdapter().getView(1, row, done); // the row reused for 1005, reviewed
		assertEquals("订单已评价", text(row, R.id.button));
		row.findViewById(R.id.button).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void ordersToReviewPageAgainAfterReturningAndComeBackAfterAFailure() throws Exception {
		login();
		// 1004 and 10 copies make 11 orders to review, while 1005 is not among them. That is a
		// page of 10 plus 1.
		for (int i = 0; i < 10; i++) { // 11 orders to review: a full page and one more
			JsonObject copy = orderState("1004").deepCopy();
			copy.addProperty("order_id", "" + (3000 + i));
			server.store.array("orders").add(copy);
		}
		ActivityController<WaitEvaluateActivity> screen = Robolectric.buildActivity(WaitEvaluateActivity.class).setup();
		PullToRefreshListView pull = (PullToRefreshListView) screen.get().findViewById(R.id.listview);
		// rows() leaves out the pull header and footer.
		waitFor(() -> rows(pull) == 10);
		pull(screen.get(), pull, -600);
		waitFor(() -> rows(pull) == 11);
		screen.pause().resume();
		waitFor(() -> rows(pull) == 10);
		offline();
		screen.pause().resume();
		waitFor(() -> screen.get().findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
		Global.API_URL = server.url;
		screen.pause().resume();
		waitFor(() -> pull.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.get().findViewById(R.id.no_network).getVisibility());
		assertEquals(10, rows(pull));
	}

	@Test
	public void orderPagesComeBackWhenTheScreenIsMadeAgain() throws Exception {
		ActivityController<OrderDetailsActivity> details = orderScreen("1002");
		// The activity is torn down and built again, and the restored pages must load their order
		// again.
		details.recreate();
		layout(details.get());
		View schedule = page(details.get(), OrderScheduleFragment.class);
		waitFor(() -> "配送开始".equals(text(schedule, R.id.schedule_status)));
		View page = page(details.get(), OrderDetailsFragment.class);
		waitFor(() -> "订单配送中".equals(text(page, R.id.details_status)));
		assertEquals("订单号:1002", text(page, R.id.details_order_id));
	}

	@Test
	public void detailsFollowAnOrderTheShopTakes() throws Exception {
		JsonObject order = orderState("1001");
		// A cash order that is not yet paid waits to be taken, not to be paid.
		order.addProperty("online_pay", 0); // cash on delivery
		order.addProperty("pay_status", 0);
		ActivityController<OrderDetailsActivity> details = orderScreen("1001");
		View page = page(details.get(), OrderDetailsFragment.class);
		waitFor(() -> "订单待接单".equals(text(page, R.id.details_status)));
		assertEquals(View.GONE, page.findViewById(R.id.schedule_bottom_ll).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.details_exit_order).getVisibility());
		// Once the shop takes the order, reloading hides the cancel button and shows the bottom
		// actions.
		order.addProperty("order_status", 1); // the shop takes it
		details.pause().resume();
		waitFor(() -> "订单已接单".equals(text(page, R.id.details_status)));
		assertEquals(View.VISIBLE, page.findViewById(R.id.schedule_bottom_ll).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.details_exit_order).getVisibility());
	}

	@Test
	public void anUnpaidOrdersCountdownEndsWithItsScreen() throws Exception {
		// Order times are stored in seconds.
		long now = System.currentTimeMillis() / 1000;
		JsonObject order = orderState("1001");
		order.addProperty("pay_status", 0); // to be paid online
		order.addProperty("dateline", "" + (now - 60));
		ActivityController<OrderDetailsActivity> details = orderScreen("1001");
		View page = page(details.get(), OrderDetailsFragment.class);
		waitFor(() -> "订单待支付".equals(text(page, R.id.details_status)));
		// Each reload moves the placing time one more minute back (120 s, then 180 s), and the
		// shown time must change each time.
		for (int i = 2; i <= 3; i++) { // each load starts the countdown again
			String placed = text(page, R.id.details_time);
			order.addProperty("dateline", "" + (now - 60 * i));
			details.pause().resume();
			waitFor(() -> !placed.equals(text(page, R.id.details_time)));
		}
		// After the screen is destroyed, 31 minutes of main-looper time and a short real wait
		// pass. The stored order must still have order_status 0.
		details.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(0, orderState("1001").get("order_status").getAsInt());
	}

	@Test
	public void aFailedReloadOfAnOrderEndsItsPull() throws Exception {
		ActivityController<OrderDetailsActivity> details = orderScreen("1002");
		View schedule = page(details.get(), OrderScheduleFragment.class);
		View page = page(details.get(), OrderDetailsFragment.class);
		waitFor(() -> "订单配送中".equals(text(page, R.id.details_status)));
		offline();
		// Both pages use the id scrollView for their pull view, and each is pulled down while
		// offline.
		for (View pulled : new View[] { schedule, page }) {
			PullToRefreshBase<?> pull = (PullToRefreshBase<?>) pulled.findViewById(R.id.scrollView);
			// Cleared before each pull so the toast seen belongs to that page's failed reload.
			ShadowToast.reset();
			pull(details.get(), pull, 600);
			waitFor(() -> !pull.isRefreshing());
			waitFor(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void evaluationSendsMinutesAndShowsARefusal() throws Exception {
		MainActivity main = openOrders();
		main.findViewById(R.id.order_done).performClick();
		ListView done = list(main, R.id.complete_listview);
		waitFor(() -> done.getAdapter().getCount() == 2);
		row(done, 0).findViewById(R.id.button).performClick();
		EvaluationMerchantActivity evaluate = next(main, EvaluationMerchantActivity.class);
		evaluate.findViewById(R.id.ll_send_time).performClick();
		ListView times = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.time_select);
		// Row 6 is 1小时10分钟, sent as 60 + 10 = 70 minutes.
		times.performItemClick(null, 6, 6); // 1小时10分钟
		// The order is marked reviewed on the server after the screen opened, so submitting is
		// refused and the screen stays open.
		orderState("1004").addProperty("comment_status", 1); // reviewed meanwhile
		evaluate.findViewById(R.id.button).performClick();
		waitFor(() -> "该订单已评价".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(evaluate.isFinishing());
		// Resetting the flag lets the same screen submit again successfully.
		orderState("1004").addProperty("comment_status", 0);
		evaluate.findViewById(R.id.button).performClick();
		waitFor(evaluate::isFinishing);
		assertEquals("70", server.store.find("comments", "order_id", "1004").get("pei_time").getAsString());
	}

	@Test
	public void shopCommentsPageOnAfterAFailureAndComeBackWhenMadeAgain() throws Exception {
		// Comment 2 gets an empty photo list, so that a row reused from a comment with photos must
		// hide the photo area.
		server.store.find("comments", "comment_id", "2").add("photos", new JsonArray());
		// Comments 1 and 2 plus 10 copies make 12 on shop 1: a page of 10 plus 2.
		for (int i = 0; i < 10; i++) { // 12 comments on shop 1: a full page and two more
			JsonObject older = server.store.find("comments", "comment_id", "1").deepCopy();
			older.addProperty("comment_id", 100 + i);
			older.addProperty("dateline", "1764000000");
			server.store.array("comments").add(older);
		}
		ActivityController<FragmentActivity> shop = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentManager pages = shop.get().getSupportFragmentManager();
		pages.beginTransaction().add(android.R.id.content, new ShopEvaluationFragment(1, "0.9")).commitNow();
		waitFor(() -> comments(shop.get()).getCount() == 10);
		ListView shown = comments(shop.get());
		View row = shown.getAdapter().getView(1, null, shown); // comment 1, with a photo
		// Rebinds the row built for comment 1 to comment 2 through convertView.
		shown.getAdapter().getView(0, row, shown); // the row reused for comment 2, without
		assertEquals(View.GONE, row.findViewById(R.id.shop_evaluation_pic_ll).getVisibility());
		layout(shop.get());
		PullToRefreshBase<?> pull = (PullToRefreshBase<?>) shop.get().findViewById(R.id.evalution_scroll);
		JsonObject gone = server.store.find("shops", "shop_id", "1");
		// While no shop has id 1, the comment request is answered with 商家不存在, and the pull must
		// still end.
		gone.addProperty("shop_id", "0"); // refused while the shop is gone
		pull(shop.get(), pull, -600);
		waitFor(() -> "商家不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pull.isRefreshing());
		gone.addProperty("shop_id", "1");
		offline();
		pull(shop.get(), pull, -600);
		waitFor(() -> !pull.isRefreshing());
		assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		Global.API_URL = server.url;
		pull(shop.get(), pull, -600);
		// After two failures the next pull up still loads page 2, bringing the count to 12.
		waitFor(() -> comments(shop.get()).getCount() == 12);
		// A recreated screen, and a page detached and attached again, both show only the first 10
		// comments.
		shop.recreate();
		waitFor(() -> comments(shop.get()).getCount() == 10);
		Fragment page = shop.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		shop.get().getSupportFragmentManager().beginTransaction().detach(page).commitNow();
		shop.get().getSupportFragmentManager().beginTransaction().attach(page).commitNow();
		waitFor(() -> comments(shop.get()).getCount() == 10);
	}

	private MainActivity openOrders() {
		return ordersTab().get();
	}

	/**
	 * Logs in first, then opens the start screen and switches to its orders tab.
	 */
	private ActivityController<MainActivity> ordersTab() {
		login();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.tab_order).performClick();
		return main;
	}

	/** The order's screen, opened as its row in the list opens it. */
	private ActivityController<OrderDetailsActivity> orderScreen(String orderId) throws Exception {
		login();
		// Opens the screen straight from an intent carrying order_id and gives it a layout pass.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class).putExtra("order_id", orderId);
		ActivityController<OrderDetailsActivity> details = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup();
		layout(details.get());
		return details;
	}

	/** A finger pulls the view from its end (dy < 0: up from the bottom, dy > 0: down from the top) and lets go. */
	private void pull(Activity screen, PullToRefreshBase<?> view, int dy) throws Exception {
		// Lays out the screen first, so the width and height used for the touch points below are
		// real.
		layout(screen);
		if (view.getRefreshableView() instanceof ListView) {
			ListView rows = (ListView) view.getRefreshableView();
			// Moves the list to its last row before the footer, or to row 0, so the pull starts at
			// the matching end.
			rows.setSelection(dy < 0 ? rows.getCount() - 1 - rows.getFooterViewsCount() : 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (view.getRefreshableView() instanceof ScrollView) {
			// ScrollView clamps Integer.MAX_VALUE to its bottom.
			view.getRefreshableView().scrollTo(0, dy < 0 ? Integer.MAX_VALUE : 0);
		}
		// Touches 10 px in from the edge being pulled. For dy = −600 the finger starts at height −
		// 10 and moves up.
		int x = view.getWidth() / 2, y = dy < 0 ? view.getHeight() - 10 : 10;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves in 20 px steps: 30 MOVE events for 600 px, then UP at the full distance.
		for (int d = 20; d <= Math.abs(dy); d += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, y + Integer.signum(dy) * d, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Runs one second of main-looper time so the release and its refresh start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Orders in a list whose pull rows are its header and footer. */
	private static int rows(PullToRefreshListView pull) {
		// The list's adapter is a HeaderViewListAdapter, and the wrapped adapter counts only the
		// orders.
		return ((HeaderViewListAdapter) pull.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	/** The comments list of the shop's comments page. */
	private static ListView comments(FragmentActivity shop) {
		Fragment page = shop.getSupportFragmentManager().findFragmentById(android.R.id.content);
		return (ListView) page.getView().findViewById(R.id.evaluation_lv);
	}

	/** Opens the order's screen from its row in the to-complete list. */
	private OrderDetailsActivity openOrder(String orderId) throws Exception {
		// Expects the 3 under-way orders to be loaded before it searches for the row.
		MainActivity main = openOrders();
		ListView doing = list(main, R.id.tocomplete_listview);
		waitFor(() -> doing.getAdapter().getCount() == 3);
		int row = 0;
		while (!orderId.equals(order(doing, row).order_id)) {
			row++;
		}
		// Clicks with the row's own view, as a tap on that row would.
		doing.performItemClick(row(doing, row), row, row);
		OrderDetailsActivity details = next(main, OrderDetailsActivity.class);
		layout(details);
		return details;
	}

	private static ListView list(MainActivity main, int id) {
		// Runs pending main-looper work first so the tab's list view is in place.
		shadowOf(Looper.getMainLooper()).idle();
		return ((PullToRefreshListView) main.findViewById(id)).getRefreshableView();
	}

	private static Data order(ListView list, int position) {
		return (Data) list.getAdapter().getItem(position);
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private JsonObject orderState(String orderId) {
		return server.store.find("orders", "order_id", orderId);
	}

	private static void photo(File dir, String name, int size) throws Exception {
		// Creates the pictures folder if needed, then writes a file of size zero bytes.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(new byte[size]);
		}
	}
}
