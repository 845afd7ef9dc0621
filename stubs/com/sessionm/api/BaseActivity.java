// Stand-in for SessionM's BaseActivity, which no registry here serves: a plain Activity.
package com.sessionm.api;

import android.app.Activity;

public class BaseActivity extends Activity {
}
