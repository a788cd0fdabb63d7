package com.renvoria.waimai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renvoria.waimai.BaseFragmentActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.adapter.ShopCarAdapter;
import com.renvoria.waimai.fragment.ShopEvaluationFragment;
import com.renvoria.waimai.fragment.ShopMerchantFragment;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.model.Order;
import com.renvoria.waimai.model.Storage;
import com.renvoria.waimai.model.StorageInfo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;
import com.renvoria.waimai.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The shop page, opened with the extras "shop_id" (int), "info" (the shop's notice) and "praise"
 * (its praise rate as text), and the shop's name, hours and position in Global. Three tabs: the
 * goods by section (shop/goods, into Global.list) with the cart (Global.mShopCarList, shown with
 * ShopCarAdapter) and the way to ConfirmOrderActivity; the comments (ShopEvaluationFragment); the
 * merchant's details (ShopMerchantFragment). The cart is kept per shop in StorageInfo between
 * visits.
 */
public class ShopActivity extends BaseFragmentActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, ShopCarAdapter.OnOrderListener {
	int shop_id;
	String info, praise;
	View mGoodsPage;
	ListView mGoodsLv, mCarLv;
	LinearLayout mCarPanel;
	TextView mCarTv, mTotalTv;
	Button mSettleBtn;
	GoodsAdapter goodsAdapter;
	ShopCarAdapter carAdapter;
	Fragment evaluationFragment, merchantFragment;
	/** Rows of the goods list: {section, position in its orderList}, position -1 for a section title. */
	List<int[]> rows = new ArrayList<int[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		Intent i = getIntent();
		shop_id = i.getIntExtra("shop_id", 0);
		info = i.getStringExtra("info");
		praise = i.getStringExtra("praise");

		ImageView back = (ImageView) findViewById(R.id.title_back);
		back.setOnClickListener(this);
		((TextView) findViewById(R.id.title_name)).setText(Global.shopName);
		TextView infoTv = (TextView) findViewById(R.id.shop_info);
		infoTv.setText(info);
		infoTv.setVisibility(Utils.isEmpty(info) ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.shop_hours)).setText("营业时间:" + Global.startTime + "-" + Global.overTime);

		mGoodsPage = findViewById(R.id.shop_goods_page);
		mGoodsLv = (ListView) findViewById(R.id.shop_goods_list);
		mCarPanel = (LinearLayout) findViewById(R.id.shop_car_panel);
		mCarLv = (ListView) findViewById(R.id.shop_car_list);
		mCarTv = (TextView) findViewById(R.id.shop_car);
		mTotalTv = (TextView) findViewById(R.id.shop_car_total);
		mSettleBtn = (Button) findViewById(R.id.shop_settle);
		mCarTv.setOnClickListener(this);
		mSettleBtn.setOnClickListener(this);
		((RadioGroup) findViewById(R.id.shop_tabs)).setOnCheckedChangeListener(this);

		// A new shop starts a new cart.
		Global.list = new ArrayList<>();
		Global.mShopCarList = new ArrayList<Order>();
		Global.number = 0;
		Global.totalprice = 0;
		goodsAdapter = new GoodsAdapter();
		mGoodsLv.setAdapter(goodsAdapter);
		carAdapter = new ShopCarAdapter(this, this);
		mCarLv.setAdapter(carAdapter);
		showCar();
		requestGoods();
	}

	/** Back on this page, from the confirm screen or a placed order: the cart is again the one kept for this shop. */
	@Override
	protected void onRestart() {
		super.onRestart();
		Global.number = 0;
		Global.totalprice = 0;
		requestGoods();
	}

	/** The shop's goods, by section, into Global.list; the cart kept from the last visit is put back. */
	private void requestGoods() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("shop_id", shop_id);
			ApiModule.apiService().requestNeedData("shop/goods", Global.CUSTOM, Global.ANDROID, "1.0", Global.token,
					Global.city_id, obj.toString(), new Callback<JHRepo>() {
						@Override
						public void success(JHRepo jhRepo, Response response) {
							if (jhRepo.error.equals("0")) {
								Global.list = jhRepo.data.items;
								restoreCar();
								rows.clear();
								for (int s = 0; s < Global.list.size(); s++) {
									rows.add(new int[] { s, -1 });
									for (int p = 0; p < Global.list.get(s).orderList.size(); p++) {
										rows.add(new int[] { s, p });
									}
								}
								showCar();
							} else {
								Toast.makeText(ShopActivity.this, jhRepo.message, Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void failure(RetrofitError error) {
							Toast.makeText(ShopActivity.this, R.string.error_network, Toast.LENGTH_SHORT).show();
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Puts back the numbers of the cart kept for this shop, and counts the totals as the cart does. */
	private void restoreCar() {
		if (!StorageInfo.getInstance().isExist()) {
			return;
		}
		for (Storage.ShopCache cache : StorageInfo.getInstance().loadStorage().shopCache) {
			if (cache.shop_id != shop_id) {
				continue;
			}
			for (Order kept : cache.products) {
				for (Data section : Global.list) {
					for (Order order : section.orderList) {
						if (order.product_id == kept.product_id) {
							order.number = kept.number;
							order.totalprice = unitPrice(order);
							Global.number += order.number;
							Global.totalprice = Math.round((Global.totalprice + order.totalprice * order.number) * 100) / 100f;
						}
					}
				}
			}
		}
	}

	/** One unit with its packing, to two decimals, as ShopCarAdapter counts it. */
	private static float unitPrice(Order order) {
		return Math.round((order.price + order.package_price) * 100) / 100f;
	}

	/** One more (or one fewer) of a dish, counted as ShopCarAdapter counts its clicks. */
	void change(Order order, int by) {
		if (by > 0 && order.number == 99) {
			Toast.makeText(this, "不能再加啦", Toast.LENGTH_SHORT).show();
			return;
		}
		if (by < 0 && order.number == 0) {
			return;
		}
		order.number += by;
		order.totalprice = unitPrice(order);
		Global.number += by;
		Global.totalprice = Math.round((Global.totalprice + by * order.totalprice) * 100) / 100f;
		showCar();
	}

	@Override
	public void orderTips(int number, float totalPrice) {
		showCar();
	}

	/**
	 * Rebuilds the cart (Global.mShopCarList and ShopCarAdapter's index lists) from the numbers in
	 * Global.list, shows the totals and keeps the cart for the next visit.
	 */
	private void showCar() {
		List<Integer> sections = new ArrayList<Integer>();
		List<Integer> positions = new ArrayList<Integer>();
		Global.mShopCarList = new ArrayList<Order>();
		for (int s = 0; s < Global.list.size(); s++) {
			List<Order> orders = Global.list.get(s).orderList;
			for (int p = 0; orders != null && p < orders.size(); p++) {
				if (orders.get(p).number > 0) {
					orders.get(p).shop_id = shop_id;
					Global.mShopCarList.add(orders.get(p));
					sections.add(s);
					positions.add(p);
				}
			}
		}
		carAdapter.setSectionList(sections);
		carAdapter.setPosList(positions);
		carAdapter.setNumber(Global.number);
		carAdapter.setTotalprice(Global.totalprice);
		carAdapter.notifyDataSetChanged();
		goodsAdapter.notifyDataSetChanged();
		mCarTv.setText("购物车(" + Global.number + ")");
		mTotalTv.setText("¥" + Global.totalprice);
		if (Global.mShopCarList.isEmpty()) {
			mCarPanel.setVisibility(View.GONE);
		}
		keepCar();
	}

	/** Keeps this shop's cart (its dishes and numbers) in StorageInfo, once the goods have loaded. */
	private void keepCar() {
		if (rows.isEmpty()) {
			return;
		}
		Storage storage = StorageInfo.getInstance().loadStorage();
		Storage.ShopCache cache = null;
		for (Storage.ShopCache c : storage.shopCache) {
			if (c.shop_id == shop_id) {
				cache = c;
			}
		}
		if (cache == null) {
			if (Global.mShopCarList.isEmpty()) {
				return;
			}
			cache = new Storage.ShopCache();
			cache.shop_id = shop_id;
			storage.shopCache.add(cache);
		}
		cache.products = new ArrayList<Order>(Global.mShopCarList);
		if (cache.products.isEmpty()) {
			storage.shopCache.remove(cache);
		}
		StorageInfo.getInstance().saveStorage(storage);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.shop_car:
			if (!Global.mShopCarList.isEmpty()) {
				mCarPanel.setVisibility(mCarPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
			break;
		case R.id.shop_settle:
			if (Global.mShopCarList.isEmpty()) {
				Toast.makeText(this, "购物车是空的", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(this, ConfirmOrderActivity.class);
			intent.putExtra("totalprice", Global.totalprice);
			intent.putExtra("shop_id", shop_id);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (evaluationFragment != null) {
			ft.hide(evaluationFragment);
		}
		if (merchantFragment != null) {
			ft.hide(merchantFragment);
		}
		mGoodsPage.setVisibility(checkedId == R.id.shop_tab_goods ? View.VISIBLE : View.GONE);
		if (checkedId == R.id.shop_tab_comment) {
			if (evaluationFragment == null) {
				evaluationFragment = new ShopEvaluationFragment(shop_id, praise);
				ft.add(R.id.shop_pages, evaluationFragment);
			}
			ft.show(evaluationFragment);
		} else if (checkedId == R.id.shop_tab_merchant) {
			if (merchantFragment == null) {
				merchantFragment = new ShopMerchantFragment(shop_id);
				ft.add(R.id.shop_pages, merchantFragment);
			}
			ft.show(merchantFragment);
		}
		ft.commit();
	}

	/** The goods list: a title row for each section, then its dishes with their number and +/-. */
	class GoodsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			int[] row = rows.get(position);
			return row[1] < 0 ? Global.list.get(row[0]) : Global.list.get(row[0]).orderList.get(row[1]);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ShopActivity.this).inflate(R.layout.adapter_shop_goods, null);
			}
			int[] row = rows.get(position);
			TextView section = (TextView) convertView.findViewById(R.id.goods_section);
			View item = convertView.findViewById(R.id.goods_item);
			section.setVisibility(row[1] < 0 ? View.VISIBLE : View.GONE);
			item.setVisibility(row[1] < 0 ? View.GONE : View.VISIBLE);
			if (row[1] < 0) {
				section.setText(Global.list.get(row[0]).title);
				return convertView;
			}
			final Order order = Global.list.get(row[0]).orderList.get(row[1]);
			((TextView) convertView.findViewById(R.id.goods_title)).setText(order.title);
			((TextView) convertView.findViewById(R.id.goods_price)).setText("¥" + order.price);
			TextView number = (TextView) convertView.findViewById(R.id.goods_number);
			number.setText("" + order.number);
			View sub = convertView.findViewById(R.id.goods_sub);
			number.setVisibility(order.number > 0 ? View.VISIBLE : View.INVISIBLE);
			sub.setVisibility(order.number > 0 ? View.VISIBLE : View.INVISIBLE);
			sub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					change(order, -1);
				}
			});
			convertView.findViewById(R.id.goods_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					change(order, 1);
				}
			});
			return convertView;
		}
	}
}
