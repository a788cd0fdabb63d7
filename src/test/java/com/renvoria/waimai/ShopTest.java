/*
 * Robolectric tests that drive the shop flow from MainActivity's home grid into ShopTypeActivity's
 * list, its DropListActivity sort and screen panels, and ShopActivity's goods, cart, merchant and
 * comment tabs. Results are checked against the fake server's store and against
 * Global.mShopCarList. A panel's choice only reaches the list after the list is paused and
 * resumed, so every panel step is followed by that pair. Loads are asynchronous, so each step that
 * depends on one polls with waitFor before asserting.
 */
package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.activity.ConfirmOrderActivity;
import com.renvoria.waimai.activity.DropListActivity;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.ShopActivity;
import com.renvoria.waimai.activity.ShopTypeActivity;
import com.renvoria.waimai.fragment.ShopMerchantFragment;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The shop jobs from the home tab: categories, the shop list's filters, the shop page's cart, collecting and comments. */
public class ShopTest extends TestSupport {

	@Test
	public void screenFilterThenCartOfTwoDishes() throws Exception {
		// Category 0 lists two shops before any filter, and ticking the screen panel's first row
		// leaves one.
		ActivityController<ShopTypeActivity> list = openCategory(0);
		assertEquals("美食", text(list.get(), R.id.shop_type_type_txt));
		assertEquals(2, shops(list.get()).getCount());
		list.get().findViewById(R.id.shop_type_screen).performClick();
		DropListActivity drop = next(list.get(), DropListActivity.class);
		ListView screen = drop.findViewById(R.id.drop_list);
		screen.getAdapter().getView(0, null, screen).findViewById(R.id.drop_item_check).performClick(); // 在线支付
		drop.findViewById(R.id.drop_list_sure).performClick();
		list.pause().resume();
		waitFor(() -> shops(list.get()).getCount() == 1);
		assertEquals("川味小馆", ((Data) shops(list.get()).getItem(0)).title);
		ListView rows = ((PullToRefreshListView) list.get().findViewById(R.id.shop_type_listview)).getRefreshableView();
		assertEquals("355m", text(shops(list.get()).getView(0, null, rows), R.id.home_distance)); // from the device

		ActivityController<ShopActivity> shopScreen = openShop(list.get());
		ShopActivity shop = shopScreen.get();
		ListView goods = shop.findViewById(R.id.shop_goods_list);
		waitFor(() -> goods.getAdapter().getCount() == 5);
		goods.getAdapter().getView(1, null, goods).findViewById(R.id.goods_add).performClick(); // 宫保鸡丁饭 18 + 1
		goods.getAdapter().getView(4, null, goods).findViewById(R.id.goods_add).performClick(); // 可乐 3
		// The cart count is the number of dishes added, and the total is 18 + 1 + 3 = 22.
		assertEquals("购物车(2)", text(shop, R.id.shop_car));
		assertEquals("¥22.0", text(shop, R.id.shop_car_total));
		ListView car = shop.findViewById(R.id.shop_car_list);
		// Cart row 1 is the cola, so adding it again raises the total by 3, from 22 to 25, and
		// makes its number 2.
		car.getAdapter().getView(1, null, car).findViewById(R.id.shop_dishes_add).performClick();
		assertEquals("¥25.0", text(shop, R.id.shop_car_total));

		shop.findViewById(R.id.shop_settle).performClick();
		Intent confirm = shadowOf(shop).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
		// The total travels as a float extra, so it is compared with a 0.001 tolerance.
		assertEquals(25f, confirm.getFloatExtra("totalprice", 0), 0.001);
		assertEquals(1, confirm.getIntExtra("shop_id", 0));
		assertEquals(2, Global.mShopCarList.get(1).number);

		// Left with its cart and opened again, the shop shows the cart kept.
		shopScreen.pause().stop().destroy();
		// The same list opens the same shop again, and the cart held in Global.mShopCarList
		// outlives the destroyed activity: 1 + 2 = 3 dishes.
		ShopActivity again = openShop(list.get()).get();
		ListView goodsAgain = again.findViewById(R.id.shop_goods_list);
		waitFor(() -> goodsAgain.getAdapter().getCount() == 5);
		assertEquals("购物车(3)", text(again, R.id.shop_car));
		assertEquals("¥25.0", text(again, R.id.shop_car_total));
	}

	@Test
	public void sortByMinimumOrderOverAllCategories() throws Exception {
		// Cell 4 spans every category, so the unsorted list holds all four shops.
		ActivityController<ShopTypeActivity> list = openCategory(4); // 更多
		assertEquals(4, shops(list.get()).getCount());
		list.get().findViewById(R.id.shop_type_sort).performClick();
		DropListActivity drop = next(list.get(), DropListActivity.class);
		ListView sorts = drop.findViewById(R.id.drop_list);
		// Picking a sort closes the panel at once, with no confirm press, which the next assertion
		// checks.
		sorts.performItemClick(null, 3, 3); // 起送价最低
		assertTrue(drop.isFinishing());
		list.pause().resume();
		// Both the label and the first row are polled, because the reorder lands after the resume.
		waitFor(() -> "起送价最低".equals(text(list.get(), R.id.shop_type_sort_txt))
				&& "甜心奶茶".equals(((Data) shops(list.get()).getItem(0)).title));
		assertEquals("鲜果时光", ((Data) shops(list.get()).getItem(3)).title);
	}

	@Test
	public void reopenedScreenPanelKeepsItsChoices() throws Exception {
		// Confirming a panel again without changing it must reapply the choices it shows, so after
		// each change the panel is reopened and confirmed untouched, and the count must stay the
		// same.
		ActivityController<ShopTypeActivity> list = openCategory(0);
		DropListActivity drop = openScreen(list);
		drop.findViewById(R.id.choose_business_send).performClick(); // 商家配送
		assertEquals(1, sure(list, drop));
		// Shown kept when reopened, the choices are still what 确定 applies.
		assertEquals(1, sure(list, openScreen(list)));
		assertEquals("老北京面馆", ((Data) shops(list.get()).getItem(0)).title);
		drop = openScreen(list);
		drop.findViewById(R.id.choose_unlimited).performClick(); // 不限
		// With 不限 chosen, ticking discount row 1 narrows the list to one shop.
		tick(drop, 1); // 下单立减
		assertEquals(1, sure(list, drop));
		assertEquals(1, sure(list, openScreen(list)));
		assertEquals("川味小馆", ((Data) shops(list.get()).getItem(0)).title);
		drop = openScreen(list);
		// Ticking row 1 a second time unticks it, so both shops come back.
		tick(drop, 1);
		assertEquals(2, sure(list, drop));
	}

	@Test
	public void shopRowsShowTheirOwnFeeAndDistance() throws Exception {
		// Blanking shop 2's latitude before the list loads leaves that row with no distance to
		// show.
		server.store.find("shops", "shop_id", "2").addProperty("lat", ""); // 老北京面馆: no latitude
		ActivityController<ShopTypeActivity> list = openCategory(0);
		ListView rows = ((PullToRefreshListView) list.get().findViewById(R.id.shop_type_listview)).getRefreshableView();
		View row = shops(list.get()).getView(1, null, rows);
		assertEquals(View.GONE, row.findViewById(R.id.home_distance).getVisibility());
		assertEquals("免配送费", text(row, R.id.pei));
		// Row 0 is drawn into shop 2's view, so its fee label and price must be set afresh and not
		// carried over.
		shops(list.get()).getView(0, row, rows); // the row reused for 川味小馆
		assertEquals("配送费", text(row, R.id.pei));
		assertEquals("¥5.00", text(row, R.id.home_distribution_price));
	}

	@Test
	public void pagesAgainAfterALastPageAndEndsAFailedPull() throws Exception {
		// Nine copies of shop 2, numbered 5 to 13, bring the food shops to 11: a full page of 10
		// and one more.
		for (int i = 5; i <= 13; i++) { // 11 food shops: a full page and one more
			JsonObject shop = server.store.find("shops", "shop_id", "2").deepCopy();
			shop.addProperty("shop_id", "" + i);
			server.store.array("shops").add(shop);
		}
		ActivityController<ShopTypeActivity> list = openCategory(0);
		PullToRefreshListView pull = (PullToRefreshListView) list.get().findViewById(R.id.shop_type_listview);
		assertEquals(10, shops(list.get()).getCount());
		// A negative dy pulls up from the bottom, which loads the second page with its single
		// shop.
		pull(list.get(), -600);
		waitFor(() -> shops(list.get()).getCount() == 11);
		// After a short last page, only the pull from the top is left enabled.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());
		// Another sort brings a full first page again, and pulling up brings its second one.
		list.get().findViewById(R.id.shop_type_sort).performClick();
		ListView sorts = next(list.get(), DropListActivity.class).findViewById(R.id.drop_list);
		sorts.performItemClick(null, 2, 2); // 销量最高
		list.pause().resume();
		waitFor(() -> shops(list.get()).getCount() == 10);
		// A fresh full first page turns the pull from the end back on.
		assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());
		pull(list.get(), -600);
		waitFor(() -> shops(list.get()).getCount() == 11);
		// A pull that fails ends.
		offline();
		// Pulling down while offline must show the no-network view and stop the refresh spinner.
		pull(list.get(), 600);
		waitFor(() -> list.get().findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
		assertFalse(pull.isRefreshing());
	}

	@Test
	public void merchantPageLeftBeforeItsAnswersOrRecreated() throws Exception {
		// Following a shop needs a login, so the test logs in first.
		login();
		ShopTypeActivity list = openCategory(0).get();
		// Left before the details come, and before the follow is answered.
		ActivityController<ShopActivity> left = openShop(list);
		left.get().findViewById(R.id.shop_tab_merchant).performClick();
		// Committing the tab's fragment at once lets its view be fetched before the activity is
		// torn down.
		left.get().getSupportFragmentManager().executePendingTransactions();
		View page = page(left.get(), ShopMerchantFragment.class);
		left.pause().stop().destroy();
		// The detached page must still be filled when the details arrive after destroy, without
		// failing.
		waitFor(() -> "川味小馆".equals(text(page, R.id.merchant_name)));
		ActivityController<ShopActivity> shop = openShop(list);
		shop.get().findViewById(R.id.shop_tab_merchant).performClick();
		// merchant_name is null until the tab's fragment view exists, so it is checked before its
		// text.
		waitFor(() -> shop.get().findViewById(R.id.merchant_name) != null && "添加关注".equals(text(shop.get(), R.id.merchant_attention)));
		shop.get().findViewById(R.id.merchant_attention).performClick();
		shop.pause().stop().destroy();
		// The follow's answer still raises its toast after the activity that sent it is gone.
		waitFor(() -> "关注成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Made again by the system (turned, or brought back), the page shows the same shop.
		ActivityController<ShopActivity> turned = openShop(list);
		turned.get().findViewById(R.id.shop_tab_merchant).performClick();
		waitFor(() -> turned.get().findViewById(R.id.merchant_name) != null && "川味小馆".equals(text(turned.get(), R.id.merchant_name)));
		// Recreating rebuilds the fragment, and the new page must load the same shop and show the
		// follow made earlier.
		turned.recreate();
		waitFor(() -> "川味小馆".equals(text(page(turned.get(), ShopMerchantFragment.class), R.id.merchant_name)));
		assertEquals("已经关注", text(page(turned.get(), ShopMerchantFragment.class), R.id.merchant_attention));
	}

	@Test
	public void collectAndUncollectTheShop() throws Exception {
		login();
		Button follow = merchantPage().findViewById(R.id.merchant_attention);
		follow.performClick();
		waitFor(() -> "取消关注".equals(follow.getText().toString()));
		assertEquals(1, server.store.array("collects").size());
		assertEquals("1", server.store.array("collects").get(0).getAsJsonObject().get("shop_id").getAsString());
		follow.performClick();
		waitFor(() -> "添加关注".equals(follow.getText().toString()));
		assertEquals(0, server.store.array("collects").size());
	}

	@Test
	public void loggedOutCollectGoesToLogin() throws Exception {
		ShopActivity shop = merchantPage();
		shop.findViewById(R.id.merchant_attention).performClick();
		Intent login = shadowOf(shop).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(0, server.store.array("collects").size());
	}

	@Test
	public void readTheComments() throws Exception {
		ShopActivity shop = openShop(openCategory(0).get()).get();
		shop.findViewById(R.id.shop_tab_comment).performClick();
		waitFor(() -> shop.findViewById(R.id.evaluation_lv) != null
				&& ((ListView) shop.findViewById(R.id.evaluation_lv)).getAdapter().getCount() == 2);
		ListView comments = shop.findViewById(R.id.evaluation_lv);
		assertEquals("共有2人评价", text(shop, R.id.evaluation_tips));
		assertEquals("50.0%", text(shop, R.id.evaluation_percent));
		assertEquals("小红", ((Data) comments.getAdapter().getItem(0)).nickname);
		assertEquals("谢谢惠顾", ((TextView) comments.getAdapter().getView(1, null, comments).findViewById(R.id.eva_reply)).getText().toString());
	}

	/** MainActivity's home grid, then the category cell at that position. */
	private ActivityController<ShopTypeActivity> openCategory(int cell) throws Exception {
		// setup() runs MainActivity through create, start and resume, and the grid fills
		// asynchronously with 5 cells.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = main.findViewById(R.id.home_grid);
		waitFor(() -> grid.getAdapter().getCount() == 5);
		grid.performItemClick(null, cell, cell);
		// The category list is built from the intent MainActivity started, and it is returned only
		// after its first load.
		ActivityController<ShopTypeActivity> list = Robolectric.buildActivity(ShopTypeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		waitFor(() -> shops(list.get()).getCount() > 0);
		return list;
	}

	/** The first shop of the list opened (row 0 is the list's pull header). */
	private ActivityController<ShopActivity> openShop(ShopTypeActivity list) throws Exception {
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.shop_type_listview)).getRefreshableView();
		// Position 1 is the first shop, because the pull header takes position 0. Every test
		// expects it to be shop 1.
		rows.performItemClick(null, 1, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("shop_id", 0));
		return Robolectric.buildActivity(ShopActivity.class, intent).setup();
	}

	/** The first food shop, on its merchant tab once the details are in. */
	private ShopActivity merchantPage() throws Exception {
		ShopActivity shop = openShop(openCategory(0).get()).get();
		shop.findViewById(R.id.shop_tab_merchant).performClick();
		// The details load asynchronously, so the name is polled. A fresh login has not yet
		// followed, so the button reads 添加关注.
		waitFor(() -> shop.findViewById(R.id.merchant_name) != null && "川味小馆".equals(text(shop, R.id.merchant_name)));
		assertEquals("添加关注", text(shop, R.id.merchant_attention));
		return shop;
	}

	/** Opens the screen panel from the shop list. */
	private static DropListActivity openScreen(ActivityController<ShopTypeActivity> list) {
		list.get().findViewById(R.id.shop_type_screen).performClick();
		return next(list.get(), DropListActivity.class);
	}

	/** Ticks (or unticks) that discount row of the screen panel. */
	private static void tick(DropListActivity drop, int row) {
		ListView discounts = drop.findViewById(R.id.drop_discount_list);
		// Each press toggles the check of that row.
		discounts.getAdapter().getView(row, null, discounts).findViewById(R.id.drop_item_check).performClick();
	}

	/** Presses 确定 and returns the number of shops in the list that comes back. */
	private int sure(ActivityController<ShopTypeActivity> list, DropListActivity drop) throws Exception {
		drop.findViewById(R.id.drop_list_sure).performClick();
		list.pause().resume();
		// The dialog taken right after the resume is the load's progress dialog. Once it is
		// hidden, the adapter holds the new result.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		return shops(list.get()).getCount();
	}

	/** A finger pulls the list from its end (dy < 0: up from the bottom, dy > 0: down from the top) and lets go. */
	private void pull(ShopTypeActivity screen, int dy) throws Exception {
		PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.shop_type_listview);
		ListView rows = list.getRefreshableView();
		// The list is first scrolled to the edge being pulled: for dy = -600 that is
		// canScrollList(1), toward the bottom. The looper is idled after each scroll so the list
		// lays out again.
		while (rows.canScrollList(-Integer.signum(dy))) { // scrolled to that end first
			rows.scrollListBy(-Integer.signum(dy) * rows.getHeight());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The finger goes down 10 px inside the edge it pulls from, halfway across the list.
		int x = list.getWidth() / 2, y = dy < 0 ? list.getHeight() - 10 : 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves go in 20 px steps, so dy = -600 sends 30 moves before the release at y + dy.
		for (int d = 20; d <= Math.abs(dy); d += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + d, MotionEvent.ACTION_MOVE, x, y + Integer.signum(dy) * d, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Idling for a second lets the release animation and the refresh callback run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The shop list's own adapter (without the pull header and footer rows). */
	private static ListAdapter shops(ShopTypeActivity list) {
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.shop_type_listview)).getRefreshableView();
		// Unwrapping the HeaderViewListAdapter gives counts and positions that start at the first
		// shop.
		return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
	}

}
