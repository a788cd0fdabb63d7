package com.renvoria.waimai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.activity.ConfirmOrderActivity;
import com.renvoria.waimai.activity.DropListActivity;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.ShopActivity;
import com.renvoria.waimai.activity.ShopTypeActivity;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The shop jobs from the home tab: categories, the shop list's filters, the shop page's cart, collecting and comments. */
public class ShopTest extends TestSupport {

	@Test
	public void screenFilterThenCartOfTwoDishes() throws Exception {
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
		assertEquals("购物车(2)", text(shop, R.id.shop_car));
		assertEquals("¥22.0", text(shop, R.id.shop_car_total));
		ListView car = shop.findViewById(R.id.shop_car_list);
		car.getAdapter().getView(1, null, car).findViewById(R.id.shop_dishes_add).performClick();
		assertEquals("¥25.0", text(shop, R.id.shop_car_total));

		shop.findViewById(R.id.shop_settle).performClick();
		Intent confirm = shadowOf(shop).getNextStartedActivity();
		assertEquals(ConfirmOrderActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals(25f, confirm.getFloatExtra("totalprice", 0), 0.001);
		assertEquals(1, confirm.getIntExtra("shop_id", 0));
		assertEquals(2, Global.mShopCarList.get(1).number);

		// Left with its cart and opened again, the shop shows the cart kept.
		shopScreen.pause().stop().destroy();
		ShopActivity again = openShop(list.get()).get();
		ListView goodsAgain = again.findViewById(R.id.shop_goods_list);
		waitFor(() -> goodsAgain.getAdapter().getCount() == 5);
		assertEquals("购物车(3)", text(again, R.id.shop_car));
		assertEquals("¥25.0", text(again, R.id.shop_car_total));
	}

	@Test
	public void sortByMinimumOrderOverAllCategories() throws Exception {
		ActivityController<ShopTypeActivity> list = openCategory(4); // 更多
		assertEquals(4, shops(list.get()).getCount());
		list.get().findViewById(R.id.shop_type_sort).performClick();
		DropListActivity drop = next(list.get(), DropListActivity.class);
		ListView sorts = drop.findViewById(R.id.drop_list);
		sorts.performItemClick(null, 3, 3); // 起送价最低
		assertTrue(drop.isFinishing());
		list.pause().resume();
		waitFor(() -> "起送价最低".equals(text(list.get(), R.id.shop_type_sort_txt))
				&& "甜心奶茶".equals(((Data) shops(list.get()).getItem(0)).title));
		assertEquals("鲜果时光", ((Data) shops(list.get()).getItem(3)).title);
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
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = main.findViewById(R.id.home_grid);
		waitFor(() -> grid.getAdapter().getCount() == 5);
		grid.performItemClick(null, cell, cell);
		ActivityController<ShopTypeActivity> list = Robolectric.buildActivity(ShopTypeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		waitFor(() -> shops(list.get()).getCount() > 0);
		return list;
	}

	/** The first shop of the list opened (row 0 is the list's pull header). */
	private ActivityController<ShopActivity> openShop(ShopTypeActivity list) throws Exception {
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.shop_type_listview)).getRefreshableView();
		rows.performItemClick(null, 1, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("shop_id", 0));
		return Robolectric.buildActivity(ShopActivity.class, intent).setup();
	}

	/** The first food shop, on its merchant tab once the details are in. */
	private ShopActivity merchantPage() throws Exception {
		ShopActivity shop = openShop(openCategory(0).get()).get();
		shop.findViewById(R.id.shop_tab_merchant).performClick();
		waitFor(() -> shop.findViewById(R.id.merchant_name) != null && "川味小馆".equals(text(shop, R.id.merchant_name)));
		assertEquals("添加关注", text(shop, R.id.merchant_attention));
		return shop;
	}

	/** The shop list's own adapter (without the pull header and footer rows). */
	private static ListAdapter shops(ShopTypeActivity list) {
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.shop_type_listview)).getRefreshableView();
		return ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
	}

}
