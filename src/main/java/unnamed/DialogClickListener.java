/*
 * Buttons of the memory dialog (ActionTask MEMERR), by code: 3 turns light mode on and recreates
 * the activity, 4 and 5 recreate it as it is (5 stays in light mode), 6 turns light mode off
 * and recreates, 7 closes the activity. Light mode is kept in prefs "sf" under "lightMode".
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.telrevia.oyun.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final int code;

    public DialogClickListener(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (code) {
            case 3:
            case 6:
                activity.lightMode = code == 3;
                activity.getSharedPreferences("sf", Context.MODE_PRIVATE).edit().putBoolean("lightMode", activity.lightMode).apply();
                activity.recreate();
                break;
            case 4:
            case 5:
                activity.recreate();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
