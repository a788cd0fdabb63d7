package com.renvoria.waimai.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renvoria.waimai.BaseActivity;
import com.renvoria.waimai.R;
import com.renvoria.waimai.utils.Global;

/**
 * The order note: the user types a note for the shop; 确定 hands it back to ConfirmOrderActivity
 * in Global.note with Global.isBack set, the back arrow leaves the note as it was.
 */
public class NoteActivity extends BaseActivity implements View.OnClickListener {
	private EditText mNoteEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		mNoteEt = (EditText) findViewById(R.id.note_edit);
		if (Global.note != null) {
			mNoteEt.setText(Global.note);
		}
		findViewById(R.id.title_back).setOnClickListener(this);
		findViewById(R.id.note_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.note_ok:
			Global.note = mNoteEt.getText().toString().trim();
			Global.isBack = true;
			finish();
			break;
		case R.id.title_back:
			finish();
			break;
		default:
			break;
		}
	}
}
