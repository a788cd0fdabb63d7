package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.activity.ConfirmOrderActivity;
import com.renvoria.waimai.activity.OrderDetailsActivity;
import com.renvoria.waimai.activity.OrderPayActivity;
import com.renvoria.waimai.dialog.PayBalanceDialog;
import com.renvoria.waimai.fragment.OrderScheduleFragment;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.Store;

/** Placing an order from a shop's cart and paying it by balance; too small a balance; no address. */
public class OrderTest extends TestSupport {

	@Test
	public void placesAnOrderAndPaysItByBalance() throws Exception {
		OrderPayActivity pay = placeOrder();
		String orderId = pay.getIntent().getStringExtra("order_id");
		JsonObject order = server.store.find("orders", "order_id", orderId);
		// 2 × (18.00 + 1.00 box) + 5.00 delivery - 5.00 red packet
		assertEquals("38.00", order.get("amount").getAsString());
		assertEquals(orderId, server.store.find("hongbao", "hongbao_id", "1").get("order_id").getAsString());
		assertEquals("¥38.00", text(pay.getWindow().getDecorView(), R.id.order_pay_discount));
		payByBalance(pay);
		PayBalanceDialog dialog = (PayBalanceDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pay_balance_edit)).setText("123456");
		dialog.findViewById(R.id.pay_balance_pay).performClick();
		waitFor(pay::isFinishing);
		assertEquals("余额支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals("62.00", server.store.find("members", "uid", "1").get("money").getAsString());
		assertEquals(1, order.get("pay_status").getAsInt());
		assertTrue(Global.SHOPCART_REFRESH); // the orders tab reloads

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_order).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView doing = ((PullToRefreshListView) main.findViewById(R.id.tocomplete_listview)).getRefreshableView();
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
		server.store.find("members", "uid", "1").addProperty("money", "10.00");
		payByBalance(pay);
		assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof PayBalanceDialog);
		assertEquals("10.00", server.store.find("members", "uid", "1").get("money").getAsString());
		String orderId = pay.getIntent().getStringExtra("order_id");
		assertEquals(0, server.store.find("orders", "order_id", orderId).get("pay_status").getAsInt());
	}

	@Test
	public void refusesAnOrderWithoutAddress() throws Exception {
		login();
		int orders = server.store.array("orders").size();
		ConfirmOrderActivity confirm = openConfirm();
		waitFor(() -> "您还没有选择收货地址".equals(text(confirm.getWindow().getDecorView(), R.id.title)));
		submit(confirm);
		waitFor(() -> "请选择收货地址".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(confirm.isFinishing());
		assertNull(shadowOf(confirm).getNextStartedActivity());
		assertEquals(orders, server.store.array("orders").size());
	}

	/** Orders 2 宫保鸡丁饭 of 川味小馆 online, then opens its payment from the order's screen. */
	private OrderPayActivity placeOrder() throws Exception {
		login();
		server.store.array("addrs").add(Store.obj("addr_id", "1", "uid", "1", "contact", "小明",
				"mobile", "13800000001", "addr", "人民路100号", "house", "3楼", "lat", "31.2304", "lng", "121.4737"));
		ConfirmOrderActivity confirm = openConfirm();
		View screen = confirm.getWindow().getDecorView();
		waitFor(() -> "人民路100号".equals(text(screen, R.id.address)) && text(screen, R.id.order_pay_price).length() > 0);
		assertEquals("¥33.0", text(screen, R.id.order_pay_price)); // the cart less the red packet
		submit(confirm);
		waitFor(confirm::isFinishing);
		assertEquals("创建定单成功", ShadowToast.getTextOfLatestToast());
		OrderDetailsActivity details = next(confirm, OrderDetailsActivity.class);
		View root = details.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		View schedule = null;
		for (Fragment f : details.getSupportFragmentManager().getFragments()) {
			schedule = f instanceof OrderScheduleFragment ? f.getView() : schedule;
		}
		View page = schedule;
		waitFor(() -> "订单待支付".equals(text(page, R.id.schedule_status)));
		page.findViewById(R.id.schedule_paybtn).performClick();
		return next(details, OrderPayActivity.class);
	}

	/** The shop's screen leaves its cart in Global and starts the order screen with its total. */
	private ConfirmOrderActivity openConfirm() {
		Order dish = new Order();
		dish.shop_id = 1;
		dish.product_id = 1;
		dish.title = "宫保鸡丁饭";
		dish.price = 18;
		dish.package_price = 1;
		dish.totalprice = 19;
		dish.number = 2;
		Global.mShopCarList = new ArrayList<Order>();
		Global.mShopCarList.add(dish);
		Global.shopName = "川味小馆";
		Global.lat = "31.230400";
		Global.lng = "121.473700";
		Global.startTime = "09:00";
		Global.overTime = "22:00";
		Intent intent = new Intent().putExtra("totalprice", 38f).putExtra("shop_id", 1);
		intent.setClassName("com.renvoria.waimai", ConfirmOrderActivity.class.getName());
		return Robolectric.buildActivity(ConfirmOrderActivity.class, intent).setup().get();
	}

	/** Chooses online payment and submits the order. */
	private void submit(ConfirmOrderActivity confirm) throws Exception {
		ListView ways = (ListView) confirm.findViewById(R.id.order_pay_way);
		waitFor(() -> ways.getAdapter() != null);
		ways.getAdapter().getView(0, null, ways).findViewById(R.id.payway_radio_btn).performClick();
		confirm.findViewById(R.id.btn_firm_order).performClick();
	}

	/** Chooses 余额 and presses pay, then waits for the server's answer. */
	private void payByBalance(OrderPayActivity pay) throws Exception {
		ListView ways = (ListView) pay.findViewById(R.id.order_pay_listview);
		ways.getAdapter().getView(2, null, ways).performClick();
		ShadowToast.reset();
		pay.findViewById(R.id.order_pay_btn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayBalanceDialog
				|| ShadowToast.getTextOfLatestToast() != null);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}
}
