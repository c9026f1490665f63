/*
 * Stand-in for ActionBarActivity of the Android support library (appcompat-v7), which no registry
 * here serves: a plain Activity whose support action bar is the framework's own action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {
    /**
     * This returns the framework ActionBar; appcompat returns its own support ActionBar.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
