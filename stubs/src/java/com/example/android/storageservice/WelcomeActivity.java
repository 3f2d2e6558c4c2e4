// Stand-in for the separate storage app: its launcher activity, which the app opens for help
// with signing in. It shows nothing; the stand-in signs in by itself.
package com.example.android.storageservice;

import android.app.Activity;

public class WelcomeActivity extends Activity {
}
