package com.normezo.cumtb.cumtb_helper_flutter;

import android.app.Activity;

/**
 * Stand-in for the app's Flutter screen, which is not part of this project. It is only the
 * launcher activity that both widgets open on a tap through getLaunchIntentForPackage.
 */
public class MainActivity extends Activity {
}
