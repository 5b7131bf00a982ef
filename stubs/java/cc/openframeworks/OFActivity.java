package cc.openframeworks;

import android.app.Activity;

/**
 * Stand-in for the openFrameworks engine's base activity. The engine is not part of this project;
 * its activity is a plain Activity here.
 */
public class OFActivity extends Activity {
}
