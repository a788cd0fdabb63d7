/*
 * Drives the points mall through Robolectric from MainActivity's found tab, against the test
 * server whose store the tests seed and then inspect. openMall builds a fresh MainActivity, opens
 * the tab and waits for both grids to load. Each later screen is reached through the intent the
 * previous one started, using next or a controller built from that intent. pullUp and pullDown
 * stand in for the pull gestures by calling the view's private OnRefreshListener2 directly. The
 * value offline() returns is written back to Global.API_URL, so requests fail in between, which is
 * how the no-network panel and its retry are reached.
 */
package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.renvoria.waimai.activity.AddressActivity;
import com.renvoria.waimai.activity.IntegralActivity;
import com.renvoria.waimai.activity.IntegralExchangeActivity;
import com.renvoria.waimai.activity.MallListActivity;
import com.renvoria.waimai.activity.ProductDetailsActivity;
import com.renvoria.waimai.activity.PullDownActivity;
import com.renvoria.waimai.activity.RecordActivity;
import com.renvoria.waimai.fragment.FoundFragment;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.widget.Kanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import server.Store;

/** The points mall, from its tab in MainActivity: browse, a category, exchange, records. */
public class MallTest extends TestSupport {

	/**
	 * Global.isAddress is static and outlives a test, and tooFewPointsIsRefusedAndTakesNothing
	 * sets it to true, so it is cleared before each mall is opened.
	 */
	private MainActivity openMall() throws Exception {
		Global.isAddress = false;
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_found).performClick();
		// Both grids fill from asynchronous requests, so callers may only read counts and titles
		// once each adapter has at least one item.
		waitFor(() -> adapter(main.findViewById(R.id.find_goods_gv)).getCount() > 0
				&& adapter(main.findViewById(R.id.find_title_gv)).getCount() > 0);
		return main;
	}

	/**
	 * Throws ClassCastException if the view is not an AdapterView; every caller passes a grid or
	 * list.
	 */
	private static Adapter adapter(View view) {
		return ((AdapterView<?>) view).getAdapter();
	}

	/**
	 * Mall adapters hold Data items, and the tests compare rows by their title field.
	 */
	private static String title(Adapter adapter, int position) {
		return ((Data) adapter.getItem(position)).title;
	}

	/** Clicks a row of a list or grid as the user's tap does. */
	private static void clickItem(View view, int position) {
		AdapterView<?> list = (AdapterView<?>) view;
		// A null convertView makes the adapter build a fresh row, so the click carries a real
		// view; the row id is passed as the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** What the pull-to-refresh view does when the user pulls up at its end and lets go. */
	private static void pullUp(View view) throws Exception {
		((PullToRefreshBase) view).setRefreshing(false);
		// setRefreshing(false) first puts the view into its refreshing state, so a test can later
		// see the screen end it (isRefreshing() false). The listener is then called as the library
		// would call it after the gesture.
		listener(view).onPullUpToRefresh((PullToRefreshBase) view);
	}

	/** What the pull-to-refresh view does when the user pulls down at its top and lets go. */
	private static void pullDown(View view) throws Exception {
		((PullToRefreshBase) view).setRefreshing(false);
		listener(view).onPullDownToRefresh((PullToRefreshBase) view);
	}

	/**
	 * Reads the private mOnRefreshListener2 field of PullToRefreshBase by reflection. A screen
	 * that registered no OnRefreshListener2 yields null, and the caller then fails on the method
	 * call.
	 */
	private static PullToRefreshBase.OnRefreshListener2 listener(View view) throws Exception {
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		return (PullToRefreshBase.OnRefreshListener2) listener.get(view);
	}

	@Test
	public void browsesBannersCategoriesAndPagesOfProducts() throws Exception {
		MainActivity main = openMall();
		final Adapter goods = adapter(main.findViewById(R.id.find_goods_gv));
		Adapter cates = adapter(main.findViewById(R.id.find_title_gv));
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_found).getVisibility());
		// The seeded mall has eight categories, running from 新品推荐 at 0 to 全部 at 7.
		assertEquals(8, cates.getCount());
		assertEquals("新品推荐", title(cates, 0));
		assertEquals("全部", title(cates, 7));
		// The first page holds ten products.
		assertEquals(10, goods.getCount());
		assertEquals("蓝牙耳机", title(goods, 0));
		// Kanner's first child is its ViewPager, whose adapter is set only after the banner
		// request returns, hence the wait.
		final ViewPager banners = (ViewPager) ((Kanner) main.findViewById(R.id.mall_kanner)).getChildAt(0);
		waitFor(() -> banners.getAdapter() != null);
		assertEquals(2, banners.getAdapter().getCount());

		pullUp(main.findViewById(R.id.find_scroll));
		// Pulling up appends the next page: 10 rows plus 3 gives 13, and the appended 跳绳 sits at
		// index 12.
		waitFor(() -> goods.getCount() == 13);
		assertEquals("跳绳", title(goods, 12));
	}

	@Test
	public void categoryListAndAnotherCategoryFromThePullDown() throws Exception {
		MainActivity main = openMall();
		// The category at position 2 carries cate_id "3" into MallListActivity.
		clickItem(main.findViewById(R.id.find_title_gv), 2);
		MallListActivity list = next(main, MallListActivity.class);
		assertEquals("3", list.getIntent().getStringExtra("cate_id"));
		final Adapter goods = ((PullToRefreshGridView) list.findViewById(R.id.mall_list_gv)).getRefreshableView()
				.getAdapter();
		waitFor(() -> goods.getCount() == 2);
		assertEquals("坚果礼盒", title(goods, 0));

		list.findViewById(R.id.list_more).performClick();
		// getNextStartedActivity hands back the started intent only once. It is kept so the picker
		// can be built from it and its result delivered against it later.
		Intent asked = shadowOf(list).getNextStartedActivity();
		final PullDownActivity pullDown = Robolectric.buildActivity(PullDownActivity.class, asked).setup().get();
		// The picker's adapter is set asynchronously, and the first entry reads 全部.
		waitFor(() -> adapter(pullDown.findViewById(R.id.list_pull_down)) != null);
		assertEquals("全部", ((TextView) adapter(pullDown.findViewById(R.id.list_pull_down))
				.getView(0, null, null)).getText().toString());
		// Choosing position 5 ends the picker with RESULT_OK and cate_id "5".
		clickItem(pullDown.findViewById(R.id.list_pull_down), 5);
		assertEquals(Activity.RESULT_OK, shadowOf(pullDown).getResultCode());
		Intent result = shadowOf(pullDown).getResultIntent();
		assertEquals("5", result.getStringExtra("cate_id"));

		// Delivering the result to the list makes it reload for category 5. The count stays 2
		// rather than 4, which shows the new rows replace the old ones.
		shadowOf(list).receiveResult(asked, Activity.RESULT_OK, result);
		waitFor(() -> "抱枕".equals(title(goods, 0)));
		assertEquals(2, goods.getCount());
		clickItem(((PullToRefreshGridView) list.findViewById(R.id.mall_list_gv)).getRefreshableView(), 1);
		ProductDetailsActivity details = next(list, ProductDetailsActivity.class);
		assertEquals("收纳箱", ((TextView) details.findViewById(R.id.tv_product_title)).getText().toString());
	}

	@Test
	public void theMallTabPagesAgainAfterARefreshAndEndsAFailedPull() throws Exception {
		MainActivity main = openMall();
		final Adapter goods = adapter(main.findViewById(R.id.find_goods_gv));
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) main.findViewById(R.id.find_scroll);
		pullUp(scroll);
		waitFor(() -> goods.getCount() == 13);
		// Once the last page (13 rows) has come, pull-up is switched off and only PULL_FROM_START
		// is left.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, scroll.getMode()); // the last page came
		pullDown(scroll);
		// Pulling down reloads page one in place of all rows (13 back to 10) and turns pull-up on
		// again.
		waitFor(() -> goods.getCount() == 10);
		assertEquals(PullToRefreshBase.Mode.BOTH, scroll.getMode()); // more pages to pull up again

		// page returns the root view of the FoundFragment inside main, which holds the no_network
		// panel and its fresh button.
		View found = page(main, FoundFragment.class);
		String url = offline();
		pullDown(scroll);
		waitFor(() -> found.findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
		// A failed pull must end the refreshing state, or the view would stay stuck in its
		// spinner.
		assertFalse(scroll.isRefreshing());
		Global.API_URL = url;
		found.findViewById(R.id.fresh).performClick();
		waitFor(() -> scroll.getVisibility() == View.VISIBLE);
		// After the retry only page one is shown, with no rows kept from before the failure.
		assertEquals(10, goods.getCount());
	}

	@Test
	public void aCategoryListRetriesFromPageOneAndPagesAfterASwitch() throws Exception {
		MainActivity main = openMall();
		// Position 7 is the 全部 category, whose list pages like the mall tab: 10 rows, then 13.
		clickItem(main.findViewById(R.id.find_title_gv), 7);
		MallListActivity list = next(main, MallListActivity.class);
		PullToRefreshGridView grid = (PullToRefreshGridView) list.findViewById(R.id.mall_list_gv);
		final Adapter goods = grid.getRefreshableView().getAdapter();
		waitFor(() -> goods.getCount() == 10);

		String url = offline();
		pullUp(grid);
		// The failure comes on the second page, and the retry below starts again at page one (10
		// rows, 蓝牙耳机 first), not at page two.
		waitFor(() -> list.findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
		assertFalse(grid.isRefreshing());
		Global.API_URL = url;
		list.findViewById(R.id.fresh).performClick();
		waitFor(() -> grid.getVisibility() == View.VISIBLE);
		assertEquals(10, goods.getCount());
		assertEquals("蓝牙耳机", title(goods, 0));
		pullUp(grid);
		waitFor(() -> goods.getCount() == 13);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, grid.getMode());

		list.findViewById(R.id.list_more).performClick();
		Intent asked = shadowOf(list).getNextStartedActivity();
		// A result is fed straight back without running PullDownActivity, as if category 5 had
		// been chosen.
		shadowOf(list).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("cate_id", "5"));
		waitFor(() -> "抱枕".equals(title(goods, 0)));
		// Switching category resets paging, so pull-up is on again even though the previous
		// category had reached its last page.
		assertEquals(PullToRefreshBase.Mode.BOTH, grid.getMode()); // the new category can be paged
	}

	@Test
	public void exchangesAProductOnceAndShowsItInTheRecords() throws Exception {
		// login returns the member's live store object, so reading jifen from it after the
		// exchange shows the server's change.
		JsonObject member = login();
		int points = member.get("jifen").getAsInt();
		server.store.array("addrs").add(Store.obj("addr_id", "9", "uid", "1", "contact", "小明",
				"mobile", "13800000001", "addr", "人民路100号", "house", "3楼"));
		MainActivity main = openMall();
		// Grid position 4 is 坚果礼盒, priced at 200 points.
		clickItem(main.findViewById(R.id.find_goods_gv), 4);
		ProductDetailsActivity details = next(main, ProductDetailsActivity.class);
		assertEquals("坚果礼盒", ((TextView) details.findViewById(R.id.tv_product_title)).getText().toString());
		assertEquals("200", ((TextView) details.findViewById(R.id.tv_product_details_points)).getText().toString());
		details.findViewById(R.id.exchange_product).performClick();

		ActivityController<IntegralExchangeActivity> controller = Robolectric.buildActivity(
				IntegralExchangeActivity.class, shadowOf(details).getNextStartedActivity()).setup();
		IntegralExchangeActivity exchange = controller.get();
		exchange.findViewById(R.id.select_address).performClick();
		final AddressActivity address = next(exchange, AddressActivity.class);
		waitFor(() -> adapter(address.findViewById(R.id.address_listview)).getCount() == 1);
		// Tapping the single seeded address selects it for the exchange.
		clickItem(address.findViewById(R.id.address_listview), 0);
		// The exchange screen shows the chosen address only after passing through onResume, as
		// when coming back from AddressActivity.
		controller.pause().resume();
		assertEquals("人民路100号", ((TextView) exchange.findViewById(R.id.buyer_address)).getText().toString());

		// One tap on the add button makes the need 200, the price of one item.
		exchange.findViewById(R.id.iv_record_add).performClick();
		assertEquals("200", ((TextView) exchange.findViewById(R.id.tv_need_product_points)).getText().toString());
		exchange.findViewById(R.id.bt_commit).performClick();
		waitFor(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful exchange takes 200 points, lowers the product's sku from 8 to 7 and stores
		// exactly one order.
		assertEquals(points - 200, member.get("jifen").getAsInt());
		assertEquals("7", server.store.find("mall_products", "product_id", "5").get("sku").getAsString());
		assertEquals(1, server.store.array("mall_orders").size());

		main.findViewById(R.id.ll_my_point).performClick();
		// Only the started class is checked; IntegralActivity itself is covered in MineTest.
		assertEquals(IntegralActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.ll_my_record).performClick();
		final RecordActivity records = next(main, RecordActivity.class);
		waitFor(() -> adapter(records.findViewById(R.id.record_list)).getCount() == 1);
		String line = (String) adapter(records.findViewById(R.id.record_list)).getItem(0);
		// The record line starts with title, quantity and points; the rest of the line is not
		// checked.
		assertEquals(true, line.startsWith("坚果礼盒 ×1　200积分"));
	}

	@Test
	public void tooFewPointsIsRefusedAndTakesNothing() throws Exception {
		JsonObject member = login();
		// 100 points is below the 200 the product costs.
		member.addProperty("jifen", "100");
		server.store.array("addrs").add(Store.obj("addr_id", "9", "uid", "1", "contact", "小明",
				"mobile", "13800000001", "addr", "人民路100号"));
		// The address is set in Global directly instead of being chosen through AddressActivity.
		Global.chooseAddress = new Gson().fromJson(server.store.find("addrs", "addr_id", "9"), Data.class);
		Global.isAddress = true;
		// The product is read from the store and passed as the record_data extra, as
		// ProductDetailsActivity's start would carry it.
		Data product = new Gson().fromJson(server.store.find("mall_products", "product_id", "5"), Data.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntegralExchangeActivity.class)
				.putExtra("record_data", product);
		IntegralExchangeActivity exchange = Robolectric.buildActivity(IntegralExchangeActivity.class, intent)
				.setup().get();
		exchange.findViewById(R.id.iv_record_add).performClick();
		exchange.findViewById(R.id.bt_commit).performClick();
		waitFor(() -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
		// A refused exchange changes nothing: points stay 100, sku stays 8 and no order is stored.
		assertEquals("100", member.get("jifen").getAsString());
		assertEquals("8", server.store.find("mall_products", "product_id", "5").get("sku").getAsString());
		assertEquals(0, server.store.array("mall_orders").size());
	}
}
