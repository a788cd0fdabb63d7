/*
 * Runs the start screen's four tabs by showing one of four page views at a time, and fills the
 * home grid with shop categories fetched from shop/cate. The found and mine pages are fragments
 * added once in onCreate, while the order page swaps a fresh to-complete or completed fragment
 * into order_content whenever its inner tabs change. onCreate also asks for fine location and
 * copies the device's last known position into Global, and does so again once the permission
 * answer arrives.
 */
package com.renvoria.waimai;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.renvoria.waimai.activity.ShopTypeActivity;
import com.renvoria.waimai.activity.SongActivity;
import com.renvoria.waimai.adapter.HomeTitleAdapter;
import com.renvoria.waimai.fragment.CompleteFragment;
import com.renvoria.waimai.fragment.FoundFragment;
import com.renvoria.waimai.fragment.MineFragment;
import com.renvoria.waimai.fragment.ToCompleteFragment;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.model.JHRepo;
import com.renvoria.waimai.utils.ApiModule;
import com.renvoria.waimai.utils.Global;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The start: a tab host. Home shows the shop categories (a category opens ShopTypeActivity) and the
 * way to the errand screen; orders hosts the to-complete and completed lists; then the points mall
 * and the member's own page.
 */
public class MainActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener,
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set in onCreate to the most recently created MainActivity, so code outside this class can
	 * reach it, for example to call showMallTab.
	 */
	public static MainActivity instance;

	/**
	 * The tab pages in the same order as the tab ids in onCheckedChanged (home, order, found,
	 * mine), so pages[i] belongs to tabs[i].
	 */
	private View[] pages;
	private RadioGroup mTabs, mOrderTabs;
	private HomeTitleAdapter mHomeAdapter;
	/**
	 * The categories from the last successful shop/cate answer; onItemClick indexes into it, and a
	 * position equal to its size is the extra cell after them.
	 */
	private List<Data> shopCates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		pages = new View[] { findViewById(R.id.main_home), findViewById(R.id.main_order),
				findViewById(R.id.main_found), findViewById(R.id.main_mine) };
		mTabs = (RadioGroup) findViewById(R.id.main_tabs);
		mOrderTabs = (RadioGroup) findViewById(R.id.order_tabs);

		GridView grid = (GridView) findViewById(R.id.home_grid);
		// Starts with no categories; requestShopCate fills them in when the server answers.
		mHomeAdapter = new HomeTitleAdapter(this, null);
		grid.setAdapter(mHomeAdapter);
		grid.setOnItemClickListener(this);
		findViewById(R.id.home_song).setOnClickListener(this);

		// The found and mine fragments are added once and then only shown or hidden with their
		// container views; the order fragments are created anew on each inner tab change instead.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_found, new FoundFragment())
				.add(R.id.main_mine, new MineFragment()).commit();
		mTabs.setOnCheckedChangeListener(this);
		mOrderTabs.setOnCheckedChangeListener(this);
		// Checking the inner tab after its listener is set makes onCheckedChanged put the
		// to-complete list in place at start.
		mOrderTabs.check(R.id.order_doing);
		// The permission request is asynchronous, so the locate() call below may run before the
		// user answers; onRequestPermissionsResult calls locate again afterwards.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}
		locate();
		requestShopCate();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Runs on any answer, granted or refused; without the permission, locate catches the
		// SecurityException and the position keeps its earlier value.
		locate();
	}

	/** The device's last known position into Global.mylat/mylng (shop distances, new addresses). */
	private void locate() {
		LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			// Only enabled providers are tried, in the manager's order, and the first one with a
			// cached fix wins; no fresh fix is requested, so the position can be old or stay
			// unset.
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					Global.mylat = location.getLatitude();
					Global.mylng = location.getLongitude();
					return;
				}
			}
		} catch (SecurityException e) {
			// Not permitted: the position stays unknown.
		}
	}

	/** Shows the points-mall tab. */
	public void showMallTab() {
		mTabs.check(R.id.tab_found);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both radio groups share this listener; an inner order tab change builds a new fragment,
		// and the replaced one is removed with whatever it held.
		if (group == mOrderTabs) {
			Fragment page = checkedId == R.id.order_doing ? new ToCompleteFragment() : new CompleteFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.order_content, page).commit();
			return;
		}
		// Must stay in the same order as pages: the checked id shows its page and hides the rest,
		// e.g. tab_order checked makes pages[1] VISIBLE and pages 0, 2 and 3 GONE.
		int[] tabs = { R.id.tab_home, R.id.tab_order, R.id.tab_found, R.id.tab_mine };
		for (int i = 0; i < tabs.length; i++) {
			pages[i].setVisibility(tabs[i] == checkedId ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only home_song is registered with this listener, so every click opens the errand screen.
		startActivity(new Intent(this, SongActivity.class));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The last cell, 更多, opens every category.
		Intent intent = new Intent(this, ShopTypeActivity.class);
		// With three categories, positions 0 to 2 are categories and position 3 is the extra cell,
		// which sends title 全部 and cate_id 0.
		boolean more = position == shopCates.size();
		intent.putExtra("title", more ? "全部" : shopCates.get(position).title);
		intent.putExtra("cate_id", more ? 0 : shopCates.get(position).cate_id);
		startActivity(intent);
	}

	private void requestShopCate() {
		ApiModule.apiService().requestData("shop/cate", Global.CUSTOM, Global.ANDROID, "1.0",
				Global.token, Global.city_id, new Callback<JHRepo>() {
					@Override
					public void success(JHRepo jhRepo, Response response) {
						// Only an error of "0" counts as success; any other answer, like a network
						// failure, leaves the grid as it was without a message.
						if (jhRepo.error.equals("0")) {
							shopCates = jhRepo.data.items;
							mHomeAdapter.setInfos(shopCates);
							mHomeAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void failure(RetrofitError error) {
					}
				});
	}
}
