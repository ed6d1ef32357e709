package unnamed;

import android.app.Activity;

/** The activity that MainActivity extends. */
public class iy extends Activity {
}
