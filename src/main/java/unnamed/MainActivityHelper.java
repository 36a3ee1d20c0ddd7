/*
 * Passes the MainActivity to ActivityHelperBase and adds no behavior of its own.
 */
package unnamed;

import com.telrevia.oyun.MainActivity;

/** MainActivity yardımcı sınıfı. */
public class MainActivityHelper extends ActivityHelperBase {

    public MainActivityHelper(MainActivity mainActivity) {
        super(mainActivity);
    }
}
