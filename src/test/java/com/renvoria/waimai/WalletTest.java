/*
 * Drives the wallet screens from MainActivity's mine tab through next(), which checks each screen
 * that the previous one started and builds it, then checks both what the screen shows and what
 * server.store holds. The assertions rely on seeded server data: member 1 holds 100.00, there are
 * four recharge packages and three red packets, code HB2026A1 is unused and HB2026B2 already used.
 */
package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.renvoria.waimai.activity.AddressActivity;
import com.renvoria.waimai.activity.BalanceActivity;
import com.renvoria.waimai.activity.ExChangeActivity;
import com.renvoria.waimai.activity.RechargeActivity;
import com.renvoria.waimai.activity.RedpaperActivity;
import com.renvoria.waimai.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import server.Store;

/** The wallet jobs from the mine tab: addresses, balance and recharge, red packets and their exchange. */
public class WalletTest extends TestSupport {

	@Test
	public void addressesListAndAddOne() throws Exception {
		MainActivity main = openMine();
		ListView rows = (ListView) main.findViewById(R.id.mine_listview);
		// Position 1 of the mine menu opens the address list; no row view is passed, so the
		// listener can rely only on position and id.
		rows.performItemClick(null, 1, 1);
		AddressActivity address = next(main, AddressActivity.class);
		ListView list = (ListView) address.findViewById(R.id.address_listview);
		type(address, R.id.address_contact, "小明");
		type(address, R.id.address_mobile, "13800000001");
		type(address, R.id.address_addr, "人民路1号");
		type(address, R.id.address_house, "3单元301");
		address.findViewById(R.id.address_add).performClick();
		// The add goes to the server and the list reloads from its answer, so the count is polled;
		// each item is the text contact, mobile, newline, address and house.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("小明 13800000001\n人民路1号 3单元301", list.getAdapter().getItem(0));
		JsonObject saved = server.store.find("addrs", "uid", "1");
		assertEquals("人民路1号", saved.get("addr").getAsString());
		assertEquals("3单元301", saved.get("house").getAsString());
		// The saved position is the device's, which startServer set to 31.23, 121.47.
		assertEquals(31.23, saved.get("lat").getAsDouble(), 1e-6); // where the device is
		assertEquals(121.47, saved.get("lng").getAsDouble(), 1e-6);
		// the member's list: a tap hands nothing back
		list.performItemClick(null, 0, 0);
		// Opened without the type extra, the list is only for viewing, so a tap leaves the screen
		// open.
		assertFalse(address.isFinishing());
	}

	@Test
	public void orderScreenGetsTheTappedAddress() throws Exception {
		login();
		server.store.array("addrs").add(Store.obj("addr_id", "7", "uid", "1", "contact", "小明",
				"mobile", "13800000001", "addr", "人民路1号", "house", "301", "lat", "0", "lng", "0"));
		// as ConfirmOrderActivity opens it
		Intent intent = new Intent().putExtra("type", "order");
		AddressActivity address = Robolectric.buildActivity(AddressActivity.class, intent).setup().get();
		ListView list = (ListView) address.findViewById(R.id.address_listview);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		assertTrue(address.isFinishing());
		// The pick is handed back through static fields of Global, which stay set after the test.
		assertTrue(Global.isAddress);
		assertEquals("7", Global.chooseAddress.addr_id);
		assertEquals("人民路1号", Global.chooseAddress.addr);
	}

	@Test
	public void wechatRechargeEndsUnpaid() throws Exception {
		RechargeActivity recharge = openRecharge();
		choose(recharge, R.id.recway_listview, 1);
		recharge.findViewById(R.id.button).performClick();
		// The failure is shown only after the server's answer arrives on the main looper, so the
		// toast is polled rather than checked once.
		waitFor(() -> "微信支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertUnpaid("wxpay");
	}

	@Test
	public void alipayRechargeEndsUnpaid() throws Exception {
		RechargeActivity recharge = openRecharge();
		choose(recharge, R.id.recway_listview, 0);
		recharge.findViewById(R.id.button).performClick();
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertUnpaid("alipay");
	}

	@Test
	public void chosenRowsShowCheckedInARecycledRow() throws Exception {
		RechargeActivity recharge = openRecharge();
		choose(recharge, R.id.recway_listview, 1);
		for (int list : new int[] { R.id.recharge_listview, R.id.recway_listview }) {
			ListView lv = (ListView) recharge.findViewById(list);
			// the chosen row scrolled into the view that showed row 0
			View row = lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv);
			// Both lists had row 1 chosen (the package in openRecharge, the pay way above), so the
			// view recycled from row 0 must still come out checked; the shadow tells which mipmap
			// built the background.
			assertEquals(R.mipmap.icon_radio_checked,
					shadowOf(row.findViewById(R.id.recharge_radio_btn).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void payWithoutPackagesSendsNothing() throws Exception {
		MainActivity main = openMine();
		main.findViewById(R.id.mine_mymoney).performClick();
		BalanceActivity balance = next(main, BalanceActivity.class);
		// From here on posts go to a closed port, so RechargeActivity's package request fails and
		// the list stays empty.
		offline();
		balance.findViewById(R.id.balance_recharge).performClick();
		RechargeActivity recharge = next(balance, RechargeActivity.class);
		waitFor(() -> recharge.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
		recharge.findViewById(R.id.button).performClick();
		assertFalse(recharge.isFinishing());
		assertEquals(0, server.store.array("payments").size());
	}

	@Test
	public void redPacketsListAndExchange() throws Exception {
		ActivityController<RedpaperActivity> red = openRedpaper();
		ListView list = (ListView) red.get().findViewById(R.id.redpaper_listview);
		waitFor(() -> list.getAdapter().getCount() == 3);
		ExChangeActivity exchange = openExchange(red.get(), "HB2026A1");
		waitFor(exchange::isFinishing);
		assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", server.store.find("hongbao_codes", "sn", "HB2026A1").get("used_uid").getAsString());
		// Pausing and resuming makes the red packet screen load again, now 3 + 1 = 4 packets.
		red.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void emptyExchangeCodeIsNotSent() throws Exception {
		// The empty code is caught before any post, so the toast is there at once with no waitFor.
		ExChangeActivity exchange = openExchange(openRedpaper().get(), null); // nothing typed
		assertEquals("兑换码为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(exchange.isFinishing());
		assertEquals(3, server.store.array("hongbao").size());
	}

	@Test
	public void usedExchangeCodeIsRefused() throws Exception {
		ExChangeActivity exchange = openExchange(openRedpaper().get(), "HB2026B2");
		// The refusal comes in the server's answer, so the toast is polled; no packet is added.
		waitFor(() -> "兑换失败兑换码已被使用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(exchange.isFinishing());
		assertEquals(3, server.store.array("hongbao").size());
	}

	/** Logged in, MainActivity on its mine tab. */
	private MainActivity openMine() {
		// Logging in before the activity is built, so the mine tab starts with the account set.
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_mine).performClick();
		return main;
	}

	/** Mine tab → balance (shows the member's money) → recharge, its packages loaded. */
	private RechargeActivity openRecharge() throws Exception {
		MainActivity main = openMine();
		main.findViewById(R.id.mine_mymoney).performClick();
		BalanceActivity balance = next(main, BalanceActivity.class);
		// 100.00 is member 1's seeded money, the same value assertUnpaid expects unchanged.
		waitFor(() -> "100.00".equals(text(balance, R.id.balance_money)));
		balance.findViewById(R.id.balance_recharge).performClick();
		RechargeActivity recharge = next(balance, RechargeActivity.class);
		ListView packages = (ListView) recharge.findViewById(R.id.recharge_listview);
		waitFor(() -> packages.getAdapter().getCount() == 4);
		// Row 1 is the package that assertUnpaid expects: 100.00.
		choose(recharge, R.id.recharge_listview, 1);
		return recharge;
	}

	/** Taps the radio button of a row of the list. */
	private void choose(RechargeActivity recharge, int list, int row) {
		ListView lv = (ListView) recharge.findViewById(list);
		// The row view is built fresh and is not attached to the ListView; the choice counts only
		// if the adapter's click handler records it itself.
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.recharge_radio_btn).performClick();
	}

	/** The recharge of the second package (100) is pending, the balance unchanged. */
	private void assertUnpaid(String code) {
		// The first payment row, the one the tap posted; status 0 means it is still pending.
		JsonObject payment = server.store.array("payments").get(0).getAsJsonObject();
		assertEquals(code, payment.get("code").getAsString());
		assertEquals("100.00", payment.get("amount").getAsString());
		assertEquals("0", payment.get("status").getAsString());
		assertEquals("100.00", server.store.find("members", "uid", "1").get("money").getAsString());
	}

	private ActivityController<RedpaperActivity> openRedpaper() {
		MainActivity main = openMine();
		main.findViewById(R.id.mine_myredpaper).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The mine tab opens the red packets with type "mine"; that same intent is reused so the
		// screen starts as the app starts it.
		assertEquals("mine", intent.getStringExtra("type"));
		// The controller is returned, not the activity, so a test can pause and resume it.
		return Robolectric.buildActivity(RedpaperActivity.class, intent).setup();
	}

	private ExChangeActivity openExchange(RedpaperActivity red, String code) {
		red.findViewById(R.id.title_right).performClick();
		ExChangeActivity exchange = next(red, ExChangeActivity.class);
		if (code != null) {
			type(exchange, R.id.exchange_input_code, code);
		}
		exchange.findViewById(R.id.exchange_exchangebtn).performClick();
		return exchange;
	}
}
