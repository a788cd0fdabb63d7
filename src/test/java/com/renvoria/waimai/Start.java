package com.renvoria.waimai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.WechatOAuth;

/**
 * The start command (README): runs the stand-in server, logs the seeded member in, launches
 * MainActivity under Robolectric, shows each tab in turn, prints the texts on screen and writes a
 * screenshot PNG of each to target/screenshots. Not part of the test run (its name matches no test
 * pattern).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends TestSupport {
	@Test
	public void start() throws Exception {
		WechatOAuth.start();
		login();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] tabs = { R.id.tab_home, R.id.tab_order, R.id.tab_found, R.id.tab_mine };
		File dir = new File("target/screenshots");
		dir.mkdirs();
		for (int tab : tabs) {
			main.findViewById(tab).performClick();
			waitFor(() -> true);
			Thread.sleep(300);
			waitFor(() -> true);
			View root = main.getWindow().getDecorView();
			String name = main.getResources().getResourceEntryName(tab);
			StringBuilder texts = new StringBuilder();
			collect(root, texts);
			System.out.println("== " + name + ":" + texts);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(dir, name + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   screenshot: " + png.getAbsolutePath());
		}
	}

	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
