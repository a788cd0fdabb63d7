package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.activity.ComplainActivity;
import com.renvoria.waimai.activity.EvaluationMerchantActivity;
import com.renvoria.waimai.activity.OrderDetailsActivity;
import com.renvoria.waimai.fragment.OrderDetailsFragment;
import com.renvoria.waimai.fragment.OrderScheduleFragment;
import com.renvoria.waimai.fragment.ShopEvaluationFragment;
import com.renvoria.waimai.model.Data;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** The orders tab: lists, one order's progress and details, its actions, complaint and comment. */
public class OrdersTest extends TestSupport {

	@Test
	public void listsOrdersUnderWayAndFinished() throws Exception {
		MainActivity main = openOrders();
		ListView doing = list(main, R.id.tocomplete_listview);
		waitFor(() -> doing.getAdapter().getCount() == 3);
		assertEquals("1001", order(doing, 0).order_id);
		assertEquals("川味小馆", text(row(doing, 0), R.id.shop_title));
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
		server.store.root.add("orders", new JsonArray());
		MainActivity main = openOrders();
		waitFor(() -> main.findViewById(R.id.nomsg).getVisibility() == View.VISIBLE);
		assertEquals("居然还没有新订单", text(main, R.id.nomsg_txt));
		main.findViewById(R.id.nomsg_commitbtn).performClick();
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
		server.store.find("hongbao", "hongbao_id", "1").addProperty("order_id", "1001"); // it used red packet 1
		OrderDetailsActivity details = openOrder("1001");
		View schedule = page(details, OrderScheduleFragment.class);
		waitFor(() -> "订单待接单".equals(text(schedule, R.id.schedule_status)));
		schedule.findViewById(R.id.schedule_exit_order).performClick();
		waitFor(() -> "订单已取消".equals(text(schedule, R.id.schedule_status)));
		assertEquals("退单成功", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, orderState("1001").get("order_status").getAsInt());
		assertEquals("129.00", server.store.find("members", "uid", "1").get("money").getAsString());
		assertEquals("0", server.store.find("hongbao", "hongbao_id", "1").get("order_id").getAsString());
	}

	@Test
	public void refusesToCancelAnOrderTheShopHasTaken() throws Exception {
		OrderDetailsActivity details = openOrder("1001");
		View schedule = page(details, OrderScheduleFragment.class);
		waitFor(() -> "订单待接单".equals(text(schedule, R.id.schedule_status)));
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
		layout(evaluate);
		photos.getChildAt(0).findViewById(R.id.iv_photo).performClick(); // the add tile
		Intent pick = shadowOf(evaluate).getNextStartedActivityForResult().intent;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		photo(dir, "a.jpg", 300);
		photo(dir, "b.jpg", 200);
		MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
		ListView images = first(picker.getWindow().getDecorView(), ListView.class);
		images.performItemClick(null, 0, 0);
		images.performItemClick(null, 1, 1);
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
		for (int i = 0; i < 2; i++) {
			bytes += server.store.array("attachs").get(i).getAsJsonObject().get("size").getAsInt();
		}
		assertEquals(500, bytes); // both files arrived

		FragmentActivity shop = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ShopEvaluationFragment comments = new ShopEvaluationFragment(1, "0.9");
		shop.getSupportFragmentManager().beginTransaction().add(android.R.id.content, comments).commitNow();
		ListView shown = (ListView) comments.getView().findViewById(R.id.evaluation_lv);
		waitFor(() -> shown.getAdapter().getCount() == 3);
		boolean found = false;
		for (int i = 0; i < shown.getAdapter().getCount(); i++) {
			found |= "鱼香肉丝很下饭".equals(((Data) shown.getAdapter().getItem(i)).content);
		}
		assertTrue(found);
	}

	private MainActivity openOrders() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_order).performClick();
		return main;
	}

	/** Opens the order's screen from its row in the to-complete list. */
	private OrderDetailsActivity openOrder(String orderId) throws Exception {
		MainActivity main = openOrders();
		ListView doing = list(main, R.id.tocomplete_listview);
		waitFor(() -> doing.getAdapter().getCount() == 3);
		int row = 0;
		while (!orderId.equals(order(doing, row).order_id)) {
			row++;
		}
		doing.performItemClick(row(doing, row), row, row);
		OrderDetailsActivity details = next(main, OrderDetailsActivity.class);
		layout(details);
		return details;
	}

	private static ListView list(MainActivity main, int id) {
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
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(new byte[size]);
		}
	}
}
