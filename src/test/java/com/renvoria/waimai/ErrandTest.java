/*
 * Runs the errand (跑腿) flow end to end in Robolectric against the test server's paotui, attachs
 * and members records. placeErrand builds on fill, photo, record and address: it fills the form on
 * SongActivity, picks both addresses through MapActivity, records a voice note, picks an image,
 * sends the errand and returns the errand list. The other tests then work on that list: they
 * cancel or confirm rows, open details, play the voice note that NetMediaManager fetches, and pay
 * by balance. The tests also seed extra errands to check paging, reloads after a failed load, and
 * row views that are reused. Each result is checked both on screen and in the server's stored
 * records.
 */
package com.renvoria.waimai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvoria.waimai.activity.LoginActivity;
import com.renvoria.waimai.activity.MapActivity;
import com.renvoria.waimai.activity.PhotoViewActivity;
import com.renvoria.waimai.activity.RunOrderActivity;
import com.renvoria.waimai.activity.RunOrderDetailsActivity;
import com.renvoria.waimai.activity.RunOrderPayActivity;
import com.renvoria.waimai.activity.SongActivity;
import com.renvoria.waimai.fragment.RunOrderDetailsFragment;
import com.renvoria.waimai.fragment.RunOrderScheduleFragment;
import com.renvoria.waimai.model.Data;
import com.renvoria.waimai.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/** Errands (跑腿): ordering one from the home tab, its list, its details and paying for it. */
public class ErrandTest extends TestSupport {
	/**
	 * These bytes stand in for the recording; the uploaded attachment's size and the fetched file
	 * are both compared against them.
	 */
	private static final byte[] VOICE = "voice note bytes".getBytes();

	@Test
	public void ordersAnErrandWithVoiceAndPhoto() throws Exception {
		RunOrderActivity list = placeErrand();
		JsonObject errand = errand("2");
		assertEquals("20.00", errand.get("paotui_amount").getAsString()); // 10 + 2kg x 2 + 2km x 3
		assertEquals("文件一份", errand.get("intro").getAsString());
		assertEquals("3", errand.get("voice_time").getAsString());
		assertEquals("人民路88号", errand.get("o_addr").getAsString());
		// The attachment is found by the name stored in the errand's voice field, so the size
		// check ties the upload to this errand.
		assertEquals(VOICE.length, server.store.find("attachs", "name", errand.get("voice").getAsString()).get("size").getAsInt());
		assertTrue(server.store.find("attachs", "name", errand.get("photo").getAsString()).get("size").getAsInt() > 0);
		ListView rows = rows(list);
		assertEquals("文件一份", text(row(rows, 0), R.id.run_content));
		assertEquals("去支付", text(row(rows, 0), R.id.button));
		// The new errand comes first and is unpaid, and the seeded errand follows it, so the two
		// rows show different buttons.
		assertEquals("确认订单", text(row(rows, 1), R.id.button)); // the seeded errand, delivered
	}

	@Test
	public void cancelsAnErrandAndConfirmsADeliveredOne() throws Exception {
		ListView rows = rows(placeErrand());
		// Cancelling the new errand takes it off the under-way list and leaves only the seeded
		// one.
		row(rows, 0).findViewById(R.id.tv_order_delete).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("退单成功", ShadowToast.getTextOfLatestToast());
		// The server marks a cancelled errand with status -1.
		assertEquals(-1, errand("2").get("order_status").getAsInt());
		// The only row left is now errand 1, and its button confirms delivery, which sets status
		// 8.
		row(rows, 0).findViewById(R.id.button).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 0);
		assertEquals("订单确认成功", ShadowToast.getTextOfLatestToast());
		assertEquals(8, errand("1").get("order_status").getAsInt());

		// Opened again, 已完成 lists both; the finished one's details show each side's contact and time.
		RunOrderActivity again = Robolectric.buildActivity(RunOrderActivity.class).setup().get();
		layout(again);
		again.findViewById(R.id.order_complete).performClick();
		ListView ended = rows(again, 1);
		waitFor(() -> ended.getAdapter().getCount() == 2);
		// The test does not fix the order of the ended list, so it finds the row whose paotui_id
		// is "1".
		int done = "1".equals(((Data) ended.getAdapter().getItem(0)).paotui_id) ? 0 : 1;
		ended.performItemClick(row(ended, done), done, done);
		RunOrderDetailsActivity details = next(again, RunOrderDetailsActivity.class);
		layout(details);
		View page = page(details, RunOrderDetailsFragment.class);
		waitFor(() -> "人民路88号".equals(text(page, R.id.tv_take_address)));
		assertEquals("小明", text(page, R.id.tv_contact_name_one));
		assertEquals("小红", text(page, R.id.tv_contact_name_two));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The expected text is formatted with the same pattern and local time zone as the app,
		// from the stored pickup time in milliseconds.
		assertEquals(format.format(new Date(1765206000000L)), text(page, R.id.tv_take_time));
		assertEquals(format.format(new Date(1765207800000L)), text(page, R.id.tv_receive_time));
	}

	@Test
	public void detailsPlayTheVoiceFromTheServerAndOpenThePhoto() throws Exception {
		RunOrderActivity list = placeErrand();
		ListView rows = rows(list);
		rows.performItemClick(row(rows, 0), 0, 0);
		RunOrderDetailsActivity details = next(list, RunOrderDetailsActivity.class);
		layout(details);
		View schedule = page(details, RunOrderScheduleFragment.class);
		waitFor(() -> "待支付".equals(text(schedule, R.id.run_schedule_status)));
		View page = page(details, RunOrderDetailsFragment.class);
		waitFor(() -> "南京路100号".equals(text(page, R.id.tv_receive_address)));
		assertEquals("3s", text(page, R.id.tv_voice_time));
		assertEquals("￥20.0", text(page, R.id.tv_total_money));

		// Every data source now reports a 3000 ms length, so playback of the fetched file can
		// reach its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		View voice = page.findViewById(R.id.yuying);
		voice.performClick();
		// NetMediaManager.fetch saves into the cache's voice folder under the last path segment of
		// the url, so this is the errand's voice file.
		File fetched = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice/2_voice.mp3");
		// Polls until the background fetch has written every byte.
		waitFor(() -> fetched.exists() && Files.readAllBytes(fetched.toPath()).length == VOICE.length);
		// The sleep lets the fetch thread close its streams and post play to the main thread, and
		// idle then runs that post.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(VOICE, Files.readAllBytes(fetched.toPath()));
		// The voice control is not clickable while the sound plays.
		assertFalse(voice.isClickable()); // playing
		// Four seconds is past the 3000 ms length, so the completion listener fires and makes the
		// control clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(voice.isClickable()); // played to its end

		page.findViewById(R.id.iv_photo).performClick();
		PhotoViewActivity photo = next(details, PhotoViewActivity.class);
		assertEquals(errand("2").get("photo").getAsString(), photo.getIntent().getStringExtra("photo"));
	}

	@Test
	public void paysByBalance() throws Exception {
		RunOrderPayActivity pay = openPay();
		assertEquals("¥20.0", text(pay.getWindow().getDecorView(), R.id.order_pay_discount));
		payByBalance(pay);
		// The password dialog opens only after the server answers, so the test waits until the
		// latest dialog holds the password field.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.pay_balance_edit) != null);
		Dialog password = ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.pay_balance_edit)).setText("123456");
		password.findViewById(R.id.pay_balance_pay).performClick();
		waitFor(pay::isFinishing);
		assertEquals("余额支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, errand("2").get("pay_status").getAsInt());
		// The balance was 100.00 before paying, and 100.00 − 20.00 = 80.00.
		assertEquals("80.00", server.store.find("members", "uid", "1").get("money").getAsString());
	}

	@Test
	public void refusesABalanceTooSmall() throws Exception {
		RunOrderPayActivity pay = openPay();
		// The balance is lowered after the pay screen opens, to 5.00, below the 20.00 fee.
		server.store.find("members", "uid", "1").addProperty("money", "5.00");
		payByBalance(pay);
		waitFor(() -> "余额不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, errand("2").get("pay_status").getAsInt());
		// Neither the errand nor the balance changes when payment is refused.
		assertEquals("5.00", server.store.find("members", "uid", "1").get("money").getAsString());
	}

	@Test
	public void refusesAnEmptyFieldAndSendsTheLoggedOutToLogin() throws Exception {
		// No one is logged in yet, so the first press on send must lead to LoginActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.home_song).performClick();
		SongActivity song = next(main, SongActivity.class);
		song.findViewById(R.id.button).performClick();
		next(song, LoginActivity.class);
		login();
		// Once logged in, the same screen checks its fields and rejects the empty pickup time
		// before sending anything.
		song.findViewById(R.id.button).performClick();
		assertEquals("取件时间不能为空", ShadowToast.getTextOfLatestToast());
		// Only the seeded errand is stored, so nothing was sent.
		assertEquals(1, server.store.array("paotui").size());
	}

	@Test
	public void refusesOnePointOrADiscardedVoiceAndPricesByTheBar() throws Exception {
		SongActivity song = fill(false); // the delivery address typed, not picked on the map
		photo(song);
		String path = record(song);
		song.findViewById(R.id.button).performClick();
		// A typed address has no coordinates, so no distance can be worked out.
		assertEquals("距离不能为空", ShadowToast.getTextOfLatestToast());

		address(song, R.id.out_addr_layout, "南京路100号", "31.2754");
		// Choosing the address on the map supplies coordinates, and the fee becomes 20.
		assertEquals("20￥", text(song, R.id.money_text));
		SeekBar bar = (SeekBar) song.findViewById(R.id.seekBarId);
		bar.setProgress(11); // one step above the floor, where the bar stands at the start price
		assertEquals("21￥", text(song, R.id.money_text));
		// Below the floor the bar is priced the same as at the floor: 20.
		bar.setProgress(3);
		assertEquals("20￥", text(song, R.id.money_text));

		// A long click on the voice note deletes its file, so sending is refused for the missing
		// voice.
		song.findViewById(R.id.yuying).performLongClick(); // discards the voice note
		assertFalse(new File(path).exists());
		song.findViewById(R.id.button).performClick();
		assertEquals("语音不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store.array("paotui").size());
	}

	@Test
	public void withoutThePriceConfigTheFormShowsNoFee() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The network goes down before SongActivity opens, so the price config never loads.
		offline();
		main.findViewById(R.id.home_song).performClick();
		SongActivity song = next(main, SongActivity.class);
		address(song, R.id.get_addr_layout, "人民路88号", "31.2304");
		address(song, R.id.out_addr_layout, "南京路100号", "31.2754");
		((SeekBar) song.findViewById(R.id.seekBarId)).setProgress(30);
		// The distance still comes from the two map points, but with no config no fee is shown.
		assertEquals("5.00千米", text(song, R.id.distance_text));
		assertEquals("", text(song, R.id.money_text));
	}

	@Test
	public void theListShowsOrdersAfterAnEmptyOrFailedLoadAndEndsEachPull() throws Exception {
		login();
		// Status 8 leaves nothing under way, so the first load shows the empty view.
		errand("1").addProperty("order_status", 8); // nothing under way
		ActivityController<RunOrderActivity> controller = Robolectric.buildActivity(RunOrderActivity.class).setup();
		RunOrderActivity list = controller.get();
		layout(list);
		View page = tab(list, 0);
		waitFor(() -> page.findViewById(R.id.nomsg).getVisibility() == View.VISIBLE);
		errand("1").addProperty("order_status", 4);
		// Resuming makes the list reload, and it now finds the errand.
		controller.pause().resume();
		waitFor(() -> rows(list).getAdapter().getCount() == 1);
		assertEquals(View.GONE, page.findViewById(R.id.nomsg).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.tocomplete_listview).getVisibility());

		PullToRefreshListView pull = (PullToRefreshListView) page.findViewById(R.id.tocomplete_listview);
		// The server answers an error for a token it does not know.
		Global.token = "token-gone"; // the server answers an error
		pull(pull, false);
		waitFor(() -> "加载数据失败".equals(ShadowToast.getTextOfLatestToast()));
		// The pull must end both on an error answer and on a network failure.
		assertFalse(pull.isRefreshing());
		Global.token = "token-1";
		offline();
		pull(pull, false);
		waitFor(() -> page.findViewById(R.id.no_network).getVisibility() == View.VISIBLE);
		assertFalse(pull.isRefreshing());
		// offline() changed the API address; putting back the server url and resuming brings the
		// list back in place of the no-network view.
		Global.API_URL = server.url;
		controller.pause().resume();
		waitFor(() -> page.findViewById(R.id.no_network).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, pull.getVisibility());
	}

	@Test
	public void pagesOnAfterComingBackAndEachRowActsForItsOwnErrand() throws Exception {
		login();
		// Eleven copies of errand 1 plus the seeded errand make 12 errands in all.
		for (int id = 2; id <= 12; id++) { // 2 taken by a runner; 3 to 12 unpaid, without a guarantee
			JsonObject copy = errand("1").deepCopy();
			copy.addProperty("paotui_id", String.valueOf(id));
			copy.addProperty("order_status", id == 2 ? 1 : 0);
			copy.addProperty("pay_status", id == 2 ? 1 : 0);
			copy.addProperty("danbao_amount", "");
			server.store.array("paotui").add(copy);
		}
		ActivityController<RunOrderActivity> controller = Robolectric.buildActivity(RunOrderActivity.class).setup();
		RunOrderActivity list = controller.get();
		layout(list);
		ListView rows = rows(list);
		PullToRefreshListView pull = (PullToRefreshListView) rows.getParent().getParent();
		// The first page holds 10 rows, and pulling up loads the other 2.
		waitFor(() -> rows.getAdapter().getCount() == 10);
		pull(pull, true);
		waitFor(() -> rows.getAdapter().getCount() == 12);
		controller.pause().resume();
		// Resuming reloads page 1 only, and the pull mode stays BOTH, so paging up still works.
		waitFor(() -> rows.getAdapter().getCount() == 10);
		assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());
		pull(pull, true);
		waitFor(() -> rows.getAdapter().getCount() == 12);

		// Binding the first row's view to another errand checks that its button now acts for the
		// newly bound errand.
		View reused = rows.getAdapter().getView(10, row(rows, 0), rows); // errand 12's row, bound again for errand 2
		reused.findViewById(R.id.button).performClick();
		// Errand 2 is already taken and paid, so its button starts nothing.
		assertNull(shadowOf(list).getNextStartedActivity());
		row(rows, 0).findViewById(R.id.button).performClick();
		// The fresh first row is an unpaid errand, and its button opens payment with that errand's
		// total.
		assertEquals(10.0, shadowOf(list).getNextStartedActivity().getDoubleExtra("total_price", 0), 0);
	}

	@Test
	public void detailsWithoutAGuaranteeComeBackWhenTheScreenIsRecreated() throws Exception {
		login();
		errand("1").addProperty("order_status", 0); // placed, unpaid
		errand("1").addProperty("pay_status", 0);
		errand("1").addProperty("danbao_amount", "");
		// The details screen opens straight from an intent carrying only the paotui_id.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), RunOrderDetailsActivity.class).putExtra("paotui_id", "1");
		ActivityController<RunOrderDetailsActivity> controller = Robolectric.buildActivity(RunOrderDetailsActivity.class, open).setup();
		layout(controller.get());
		View page = page(controller.get(), RunOrderDetailsFragment.class);
		waitFor(() -> "￥10.0".equals(text(page, R.id.tv_total_money)));
		// recreate destroys the activity and builds a new one, so both pages must load again
		// without the guarantee value.
		controller.recreate();
		RunOrderDetailsActivity details = controller.get();
		layout(details);
		View again = page(details, RunOrderDetailsFragment.class);
		waitFor(() -> "人民路88号".equals(text(again, R.id.tv_take_address)));
		assertEquals("￥10.0", text(again, R.id.tv_total_money));
		View schedule = page(details, RunOrderScheduleFragment.class);
		waitFor(() -> "待支付".equals(text(schedule, R.id.run_schedule_status)));

		again.findViewById(R.id.details_exit_order).performClick();
		// Confirms the cancel in the confirmation dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_positive).performClick();
		waitFor(() -> "退单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(-1, errand("1").get("order_status").getAsInt());
	}

	/** From the home tab: fills in an errand (5 km, 7 kg), records a voice note, picks a photo and sends it. */
	private RunOrderActivity placeErrand() throws Exception {
		SongActivity song = fill(true);
		// Both map points share longitude 121.4737 and differ by 0.045 degrees of latitude, which
		// is about 5 km.
		assertEquals("5.00千米", text(song, R.id.distance_text));
		assertEquals("20￥", text(song, R.id.money_text));
		photo(song);
		String path = record(song);
		// Gives the recorded file a 3000 ms length so that playing it back can finish.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		View played = song.findViewById(R.id.id_recoder_anim);
		played.performClick(); // plays it back
		// The animated background shows that playback is running.
		assertTrue(played.getBackground() instanceof AnimationDrawable);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(played.getBackground() instanceof AnimationDrawable); // played to its end

		song.findViewById(R.id.button).performClick();
		waitFor(song::isFinishing);
		assertEquals("下单成功", ShadowToast.getTextOfLatestToast());
		RunOrderActivity list = next(song, RunOrderActivity.class);
		layout(list);
		waitFor(() -> rows(list).getAdapter().getCount() == 2);
		return list;
	}

	/** From the home tab: the errand's times, its pickup point on the map, the delivery point on the map or typed, and its texts. */
	private SongActivity fill(boolean mapDelivery) throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.home_song).performClick();
		SongActivity song = next(main, SongActivity.class);
		// Waits for the price config to load; with nothing filled in yet the form shows the start
		// price of 10.
		waitFor(() -> "10￥".equals(text(song, R.id.money_text)));
		for (int id : new int[] { R.id.get_time_layout, R.id.out_time_layout }) {
			song.findViewById(id).performClick();
			// Accepts each time picker's default value, and idle runs whatever the click posted.
			AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
			picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("今天 00:00", text(song, R.id.get_time));
		address(song, R.id.get_addr_layout, "人民路88号", "31.2304");
		if (mapDelivery) {
			address(song, R.id.out_addr_layout, "南京路100号", "31.2754");
		} else {
			type(song, R.id.out_addr, "南京路100号");
		}
		// Each field is looked up by its resource name through getIdentifier, not by its R.id
		// constant.
		String[][] fields = { { "get_plate", "2单元301" }, { "get_name", "小明" }, { "get_phone", "13800000001" },
				{ "out_plate", "5楼" }, { "out_name", "小红" }, { "out_phone", "13800000002" },
				{ "require_Edit", "文件一份" }, { "weight_Edit", "7" } };
		for (String[] f : fields) {
			((EditText) song.findViewById(song.getResources().getIdentifier(f[0], "id", song.getPackageName()))).setText(f[1]);
		}
		return song;
	}

	/**
	 * Takes the picker intent that SongActivity started, puts one PNG in the public Pictures
	 * folder so the picker lists it, picks the first entry and feeds the picker's result back to
	 * SongActivity.
	 */
	private static void photo(SongActivity song) throws Exception {
		song.findViewById(R.id.addimage).performClick();
		Intent pick = shadowOf(song).getNextStartedActivityForResult().intent;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "parcel.png"))) {
			Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick).setup().get();
		first(picker.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
		shadowOf(song).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	/** Holds the microphone for 3 seconds; returns the file the recorder wrote. */
	private static String record(SongActivity song) throws Exception {
		// The recording's path; the test writes VOICE to it itself right after the press starts.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/brivevel.mp3";
		View record = song.findViewById(R.id.microphone);
		long down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Files.write(new File(path).toPath(), VOICE); // what the device's recorder writes
		// Three seconds pass on the main looper between the press and the release, and the form
		// then shows 3s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("3s", text(song, R.id.time_text));
		return path;
	}

	private static void address(SongActivity song, int row, String addr, String lat) {
		song.findViewById(row).performClick();
		Intent ask = shadowOf(song).getNextStartedActivityForResult().intent;
		MapActivity map = Robolectric.buildActivity(MapActivity.class, ask).setup().get();
		// MapActivity first shows the device's own latitude, which the test then overwrites with
		// the chosen point.
		assertEquals("31.23", text(map, R.id.map_lat)); // where the device is
		((EditText) map.findViewById(R.id.map_addr)).setText(addr);
		((EditText) map.findViewById(R.id.map_lat)).setText(lat);
		((EditText) map.findViewById(R.id.map_lng)).setText("121.4737");
		map.findViewById(R.id.map_confirm).performClick();
		// The map's result is handed back with MapActivity.RESULT_ADDRESS as the result code.
		shadowOf(song).receiveResult(ask, MapActivity.RESULT_ADDRESS, shadowOf(map).getResultIntent());
	}

	private RunOrderPayActivity openPay() throws Exception {
		RunOrderActivity list = placeErrand();
		row(rows(list), 0).findViewById(R.id.button).performClick();
		return next(list, RunOrderPayActivity.class);
	}

	private static void payByBalance(RunOrderPayActivity pay) {
		ListView ways = (ListView) pay.findViewById(R.id.order_pay_listview);
		// Position 2 of the payment methods is balance; its freshly built row is clicked.
		ways.getAdapter().getView(2, null, ways).performClick(); // 余额
		pay.findViewById(R.id.order_pay_btn).performClick();
	}

	private JsonObject errand(String id) {
		return server.store.find("paotui", "paotui_id", id);
	}

	private static ListView rows(RunOrderActivity list) {
		return rows(list, 0);
	}

	/** The list on the pager's page: 0 under way, 1 ended. */
	private static ListView rows(RunOrderActivity list, int page) {
		// getRefreshableView gives the ListView inside the pull-to-refresh wrapper.
		return ((PullToRefreshListView) tab(list, page).findViewById(R.id.tocomplete_listview)).getRefreshableView();
	}

	private static View tab(RunOrderActivity list, int page) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which is
		// how the page's fragment is found here.
		return list.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.order_viewpager + ":" + page).getView();
	}

	private static View row(ListView rows, int position) {
		// Builds a fresh row for the position each time, not the view that is on screen.
		return rows.getAdapter().getView(position, null, rows);
	}

	/** What the list does when the user pulls it up at its end (the next page) or down at its top (page 1 again) and lets go. */
	private static void pull(PullToRefreshListView list, boolean up) throws Exception {
		// setRefreshing(false) puts the list in its refreshing state without calling the listener.
		// The test then calls the private listener itself, so it can later check whether the
		// screen ended the refresh.
		list.setRefreshing(false);
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2 pulled = (PullToRefreshBase.OnRefreshListener2) listener.get(list);
		if (up) {
			pulled.onPullUpToRefresh(list);
		} else {
			pulled.onPullDownToRefresh(list);
		}
	}

}
