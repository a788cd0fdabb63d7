/*
 * Gathers the image paths into the paths list, sorts them before the adapter is built, and lists
 * them by file name; list row i always stands for paths.get(i), so answer() collects the ticked
 * rows by index. The click listener keeps the tick count within max, and showCount() updates the
 * done button's count after each tap.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the image picker of multi-image-selector (served by no registry): lists the image
 * files in the device's Pictures and DCIM folders (newest first), lets the user tick up to
 * "max_select_count" of them (one tap picks at once in single mode) and answers RESULT_OK with
 * their paths as the string list "select_result". It has no camera.
 */
public class MultiImageSelectorActivity extends Activity {
	/** The most images that may be picked (int, default 9). */
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	/** MODE_SINGLE or MODE_MULTI (int, default MODE_MULTI). */
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	/** The picked paths in the answer (ArrayList of String). */
	public static final String EXTRA_RESULT = "select_result";
	public static final int MODE_SINGLE = 0;
	public static final int MODE_MULTI = 1;

	private final List<String> paths = new ArrayList<String>();
	private ListView list;
	private Button done;
	private int max;
	private boolean single;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		max = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
		single = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI) == MODE_SINGLE;
		findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		Collections.sort(paths, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.compare(new File(b).lastModified(), new File(a).lastModified());
			}
		});

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		TextView title = new TextView(this);
		title.setText(paths.isEmpty() ? "没有找到图片" : "选择图片");
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		title.setPadding(24, 24, 24, 24);
		root.addView(title);
		list = new ListView(this);
		list.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
		List<String> names = new ArrayList<String>();
		for (String path : paths) {
			names.add(new File(path).getName());
		}
		list.setAdapter(new ArrayAdapter<String>(this, single ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_multiple_choice, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (single) {
					answer();
				} else if (list.getCheckedItemCount() > max) {
					list.setItemChecked(position, false);
					Toast.makeText(MultiImageSelectorActivity.this, "最多选择" + max + "张图片", Toast.LENGTH_SHORT).show();
				}
				showCount();
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		done = new Button(this);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer();
			}
		});
		root.addView(done);
		setContentView(root);
		showCount();
	}

	private void showCount() {
		done.setText("完成(" + list.getCheckedItemCount() + "/" + max + ")");
	}

	private void answer() {
		ArrayList<String> picked = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++) {
			if (list.isItemChecked(i)) {
				picked.add(paths.get(i));
			}
		}
		setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, picked));
		finish();
	}

	private void findImages(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				findImages(f);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif")) {
				paths.add(f.getAbsolutePath());
			}
		}
	}
}
