package com.renvoria.waimai;

import android.support.v4.app.FragmentActivity;

/** Base of the app's screens that host support fragments; each draws its own title bar. */
public class BaseFragmentActivity extends FragmentActivity {
}
