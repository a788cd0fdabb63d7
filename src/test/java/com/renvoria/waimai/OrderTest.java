/*
 * Drives the ordering flow end to end through Robolectric: browse from the home grid to a shop,
 * put two dishes in the cart, confirm, pay, and check both the screens and the fake server's
 * store. fromShopCart fills the fields main and shop, and backOnShop and some tests then reuse
 * them, so fromShopCart must run first. placeOrder builds on fromShopCart to create an online
 * order with a chosen red packet, address and note, and it returns the payment screen. The tests
 * then pay that order, refuse it, or check that a later order takes none of its choices.
 */
package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.activity.ConfirmOrderActivity;
import com.renvoria.waimai.activity.NoteActivity;
import com.renvoria.waimai.activity.AddressActivity;
import com.renvoria.waimai.activity.OrderDetailsActivity;
import com.renvoria.waimai.activity.OrderPayActivity;
import com.renvoria.waimai.activity.RedpaperActivity;
import com.renvoria.waimai.activity.ShopActivity;
import com.renvoria.waimai.activity.ShopTypeActivity;
import com.renvoria.waimai.dialog.PayBalanceDialog;
import com.renvoria.waimai.fragment.OrderScheduleFragment;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.StorageInfo;
import com.renvoria.waimai.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.Store;

/** Placing an order from a shop's cart and paying it by balance; by cash; too small a balance; no address. */
public class OrderTest extends TestSupport {
	/**
	 * Set by fromShopCart. The first test resumes it later to come back to the orders tab.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Set by fromShopCart and restarted by backOnShop so the shop reloads its cart. It is null
	 * until fromShopCart has run.
	 */
	private ActivityController<ShopActivity> shop;

	/**
	 * The amount is the cart of 2 × 19.00 = 38.00 less red packet 4's 3.00, which gives 35.00.
	 * Paying it by balance takes the member from 100.00 down to 65.00.
	 */
	@Test
	public void placesAnOrderAndPaysItByBalance() throws Exception {
		OrderPayActivity pay = placeOrder();
		String orderId = pay.getIntent().getStringExtra("order_id");
		JsonObject order = server.store.find("orders", "order_id", orderId);
		// 2 × (18.00 + 1.00 box) - 3.00, the red packet picked, as the confirm screen showed
		assertEquals("35.00", order.get("amount").getAsString());
		assertEquals("2", order.get("addr_id").getAsString());
		assertEquals("不要辣", order.get("note").getAsString());
		assertEquals(orderId, server.store.find("hongbao", "hongbao_id", "4").get("order_id").getAsString());
		// Red packet 1 was the one chosen by default. Once red packet 4 replaced it, it stays
		// unused with order_id "0".
		assertEquals("0", server.store.find("hongbao", "hongbao_id", "1").get("order_id").getAsString());
		assertEquals("¥35.00", text(pay.getWindow().getDecorView(), R.id.order_pay_discount));
		payByBalance(pay);
		PayBalanceDialog dialog = (PayBalanceDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pay_balance_edit)).setText("123456");
		dialog.findViewById(R.id.pay_balance_pay).performClick();
		waitFor(pay::isFinishing);
		assertEquals("余额支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("65.00", server.store.find("members", "uid", "1").get("money").getAsString());
		assertEquals(1, order.get("pay_status").getAsInt());
		assertTrue(Global.SHOPCART_REFRESH); // the orders tab reloads

		// Pausing and resuming stands in for returning to the start screen after the payment
		// screen finishes.
		main.pause().resume(); // back on the start screen, its orders tab
		main.get().findViewById(R.id.tab_order).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView doing = ((PullToRefreshListView) main.get().findViewById(R.id.tocomplete_listview)).getRefreshableView();
		// Scans the adapter because the new order's row position is not fixed; only its order_id
		// identifies it.
		waitFor(() -> {
			for (int i = 0; i < doing.getAdapter().getCount(); i++) {
				if (orderId.equals(((Data) doing.getAdapter().getItem(i)).order_id)) {
					return true;
				}
			}
			return false;
		});
		assertFalse(Global.SHOPCART_REFRESH);
	}

	@Test
	public void refusesABalanceTooSmall() throws Exception {
		OrderPayActivity pay = placeOrder();
		// The balance is lowered after the order exists, so only the payment step can refuse it.
		server.store.find("members", "uid", "1").addProperty("money", "10.00");
		payByBalance(pay);
		assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
		// A refused balance shows only the toast. No password dialog opens, nothing is charged,
		// and the order stays unpaid.
		assertFalse(ShadowDialog.getLatestDialog() instanceof PayBalanceDialog);
		assertEquals("10.00", server.store.find("members", "uid", "1").get("money").getAsString());
		String orderId = pay.getIntent().getStringExtra("order_id");
		assertEquals(0, server.store.find("orders", "order_id", orderId).get("pay_status").getAsInt());
	}

	@Test
	public void refusesAnOrderWithoutAddress() throws Exception {
		login();
		int orders = server.store.array("orders").size();
		ActivityController<ConfirmOrderActivity> controller = fromShopCart();
		ConfirmOrderActivity confirm = controller.get();
		waitFor(() -> "您还没有选择收货地址".equals(text(confirm.getWindow().getDecorView(), R.id.title)));
		submit(confirm, 0);
		waitFor(() -> "请选择收货地址".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(confirm.isFinishing());
		assertNull(shadowOf(confirm).getNextStartedActivity());
		assertEquals(orders, server.store.array("orders").size());

		// An address added meanwhile and chosen shows.
		server.store.array("addrs").add(Store.obj("addr_id", "1", "uid", "1", "contact", "小明",
				"mobile", "13800000001", "addr", "人民路100号", "house", "3楼", "lat", "31.2304", "lng", "121.4737"));
		// The address is added to the store after the confirm screen loaded, so the list shown in
		// AddressActivity is what brings it in.
		confirm.findViewById(R.id.confirm_order_address).performClick();
		ListView rows = (ListView) next(confirm, AddressActivity.class).findViewById(R.id.address_listview);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		rows.performItemClick(null, 0, 0);
		// Pausing and resuming lets the confirm screen show the address picked in AddressActivity.
		controller.pause().resume();
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.address).getVisibility());
		assertEquals("人民路100号", text(confirm, R.id.address));
		backOnShop(); // without ordering: the cart as it was
		// The cart survives an order that was not placed: 2 items at 18.00 + 1.00 each make 38.0.
		assertEquals("购物车(2)", text(shop.get(), R.id.shop_car));
		assertEquals("¥38.0", text(shop.get(), R.id.shop_car_total));
	}

	@Test
	public void cashOrderIsChargedAsShownAndTakesNoEarlierNote() throws Exception {
		// That earlier order used red packet 4. Red packet 1 is left, so the new order again comes
		// to 38 − 5 = 33.
		placeOrder(); // with its note, and red packet 4
		ConfirmOrderActivity confirm = fromShopCart().get();
		View screen = confirm.getWindow().getDecorView();
		waitFor(() -> "人民路100号".equals(text(screen, R.id.address)) && text(screen, R.id.order_pay_price).length() > 0);
		assertEquals("¥33.0", text(screen, R.id.order_pay_price)); // red packet 1, left free
		submit(confirm, 1); // 货到付款
		waitFor(confirm::isFinishing);
		JsonObject order = server.store.find("orders", "order_id", next(confirm, OrderDetailsActivity.class).getIntent().getStringExtra("order_id"));
		assertEquals(0, order.get("online_pay").getAsInt());
		assertEquals("33.00", order.get("amount").getAsString());
		// The note typed for the earlier order is not carried into this one.
		assertEquals("", order.get("note").getAsString());
	}

	/** Orders 2 宫保鸡丁饭 of 川味小馆 online, then opens its payment from the order's screen. */
	private OrderPayActivity placeOrder() throws Exception {
		// Adds two addresses and red packet 4 (3.00 off, minimum 10) for member 1 before the shop
		// flow starts.
		login();
		server.store.array("addrs").add(Store.obj("addr_id", "1", "uid", "1", "contact", "小明",
				"mobile", "13800000001", "addr", "人民路100号", "house", "3楼", "lat", "31.2304", "lng", "121.4737"));
		server.store.array("addrs").add(Store.obj("addr_id", "2", "uid", "1", "contact", "小明",
				"mobile", "13800000001", "addr", "南京路5号", "house", "1楼", "lat", "31.2404", "lng", "121.4837"));
		server.store.array("hongbao").add(Store.obj("hongbao_id", 4, "uid", "1", "title", "小红包", "amount", 3,
				"min_amount", 10, "ltime", "4102444800", "order_id", "0"));
		ActivityController<ConfirmOrderActivity> controller = fromShopCart();
		ConfirmOrderActivity confirm = controller.get();
		View screen = confirm.getWindow().getDecorView();
		waitFor(() -> "人民路100号".equals(text(screen, R.id.address)) && text(screen, R.id.order_pay_price).length() > 0);
		// 38.0 − 33.0 = 5.0 is taken off before any choice is made.
		assertEquals("¥33.0", text(screen, R.id.order_pay_price)); // the cart less the largest red packet
		// The red packet picked in RedpaperActivity is the one taken off and sent.
		confirm.findViewById(R.id.order_hongbao).performClick();
		RedpaperActivity packets = next(confirm, RedpaperActivity.class);
		ListView packetRows = (ListView) packets.findViewById(R.id.redpaper_listview);
		// Three red packets are listed, and only the row whose hongbao_id is 4 is clicked.
		waitFor(() -> packetRows.getAdapter().getCount() == 3);
		for (int i = 0; i < 3; i++) {
			if (((Data) packetRows.getAdapter().getItem(i)).hongbao_id == 4) {
				packetRows.performItemClick(null, i, i);
			}
		}
		controller.pause().resume();
		// With red packet 4 the total becomes 38.0 − 3.0 = 35.0.
		assertEquals("¥35.0", text(screen, R.id.order_totalprice));
		assertEquals("¥35.0", text(screen, R.id.order_pay_price));
		// Another address from AddressActivity and a note from NoteActivity go with the order.
		confirm.findViewById(R.id.confirm_order_address).performClick();
		AddressActivity addresses = next(confirm, AddressActivity.class);
		ListView rows = (ListView) addresses.findViewById(R.id.address_listview);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		// Row 1 is 南京路5号 (addr_id "2"), the address the first test finds on the order.
		rows.performItemClick(null, 1, 1);
		controller.pause().resume();
		assertEquals("南京路5号", text(screen, R.id.address));
		ListView tips = (ListView) confirm.findViewById(R.id.order_tip);
		// Row 1 of the tips list is the one that opens NoteActivity.
		tips.performItemClick(null, 1, 1);
		NoteActivity note = next(confirm, NoteActivity.class);
		type(note, R.id.note_edit, "不要辣");
		note.findViewById(R.id.note_ok).performClick();
		controller.pause().resume();
		submit(confirm, 0);
		waitFor(confirm::isFinishing);
		assertEquals("创建定单成功", ShadowToast.getTextOfLatestToast());
		// A successful order empties the cart kept in storage as well as the one on screen.
		assertTrue(StorageInfo.getInstance().loadStorage().shopCache.isEmpty()); // the kept cart is gone
		backOnShop(); // and so is the shown one
		assertEquals("购物车(0)", text(shop.get(), R.id.shop_car));
		assertEquals("¥0.0", text(shop.get(), R.id.shop_car_total));
		OrderDetailsActivity details = next(confirm, OrderDetailsActivity.class);
		View root = details.getWindow().getDecorView();
		// Gives the details screen a fixed 720×1280 size and lays it out before its fragments'
		// views are searched.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		View schedule = null;
		// Keeps the view of the last OrderScheduleFragment found; it stays null if there is none.
		for (Fragment f : details.getSupportFragmentManager().getFragments()) {
			schedule = f instanceof OrderScheduleFragment ? f.getView() : schedule;
		}
		// Copied into a variable that is never reassigned so the lambda below can capture it.
		View page = schedule;
		waitFor(() -> "订单待支付".equals(text(page, R.id.schedule_status)));
		page.findViewById(R.id.schedule_paybtn).performClick();
		return next(details, OrderPayActivity.class);
	}

	/** From the home tab: 美食, 川味小馆, 2 宫保鸡丁饭 (18.00 + 1.00 box) in the cart, then 结算. */
	private ActivityController<ConfirmOrderActivity> fromShopCart() throws Exception {
		// Builds a fresh MainActivity each call and keeps it in main for later resumes.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		GridView grid = (GridView) main.get().findViewById(R.id.home_grid);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		grid.performItemClick(null, 0, 0);
		ShopTypeActivity list = next(main.get(), ShopTypeActivity.class);
		ListView shops = ((PullToRefreshListView) list.findViewById(R.id.shop_type_listview)).getRefreshableView();
		// More than 2 rows means at least one shop, because the pull header and footer are counted
		// as rows.
		waitFor(() -> shops.getAdapter().getCount() > 2); // the pull header and footer count too
		shops.performItemClick(null, 1, 1); // row 0 is the pull header
		// The intent the shop list started is replayed into a controller, so the shop screen
		// really opens.
		shop = Robolectric.buildActivity(ShopActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		ListView goods = (ListView) shop.get().findViewById(R.id.shop_goods_list);
		waitFor(() -> goods.getAdapter().getCount() > 1);
		// Each getView call builds a new row for dish 1, and each click on its add button puts one
		// more portion in the cart, so the cart holds 2.
		goods.getAdapter().getView(1, null, goods).findViewById(R.id.goods_add).performClick();
		goods.getAdapter().getView(1, null, goods).findViewById(R.id.goods_add).performClick();
		shop.get().findViewById(R.id.shop_settle).performClick();
		return Robolectric.buildActivity(ConfirmOrderActivity.class, shadowOf(shop.get()).getNextStartedActivity()).setup();
	}

	/** Back on the shop page left for the confirm screen, once it has loaded its goods again. */
	private void backOnShop() throws Exception {
		// Keeps the current list reference so the wait below ends only when the shop has replaced
		// Global.list after its restart.
		List<Data> shown = Global.list;
		shop.pause().stop().restart().resume();
		waitFor(() -> Global.list != shown);
	}

	/** Chooses the pay way (0 online, 1 cash on delivery) and submits the order. */
	private void submit(ConfirmOrderActivity confirm, int way) throws Exception {
		ListView ways = (ListView) confirm.findViewById(R.id.order_pay_way);
		waitFor(() -> ways.getAdapter() != null);
		// Clicking the radio button inside the row built for that position selects the pay way.
		ways.getAdapter().getView(way, null, ways).findViewById(R.id.payway_radio_btn).performClick();
		confirm.findViewById(R.id.btn_firm_order).performClick();
	}

	/** Chooses 余额 and presses pay, then waits for the server's answer. */
	private void payByBalance(OrderPayActivity pay) throws Exception {
		ListView ways = (ListView) pay.findViewById(R.id.order_pay_listview);
		// Row 2 of the pay list is the balance option.
		ways.getAdapter().getView(2, null, ways).performClick();
		// Clears the toast left by order creation, so only a new answer ends the wait below.
		ShadowToast.reset();
		pay.findViewById(R.id.order_pay_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayBalanceDialog
				|| ShadowToast.getTextOfLatestToast() != null);
	}

}
