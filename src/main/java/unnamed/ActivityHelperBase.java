/*
 * Base of the helpers that work on the MainActivity; keeps the activity it is given.
 */
package unnamed;

import com.telrevia.oyun.MainActivity;

public class ActivityHelperBase {
    public final MainActivity activity;

    public ActivityHelperBase(MainActivity activity) {
        this.activity = activity;
    }
}
