/*
 * The app's log: info, write and log all put one line in Android's log under the tag "TelreVia".
 */
package com.telrevia.oyun;

import android.util.Log;

public final class Logger {

    public void info(String msg) { Log.i("TelreVia", msg); }

    public void write(String msg) { Log.i("TelreVia", msg); }

    public void log(String msg) { Log.i("TelreVia", msg); }
}
