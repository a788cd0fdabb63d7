package com.renvoria.waimai;

import android.app.Activity;

/** Base of the app's plain screens; each draws its own title bar. */
public class BaseActivity extends Activity {
}
