// Stand-in for the Tencent Weibo SDK's web sign-in screen; the host plays its result (request 8).
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;

public class Authorize extends Activity {
}
