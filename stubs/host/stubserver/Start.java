/*
 * The program's start under its host: starts the stand-in game server on 127.0.0.1, points the
 * origin at it, runs MainActivity under Robolectric with the app's log on the console, loads the
 * page through WebViewHost and waits until the listing and the cache fill have run, then starts
 * MainActivity a second time on the same data.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telrevia.oyun.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    GameServer server = new GameServer(new File("stubs/oyun"), Integer.getInteger("port", 0));
    System.setProperty("oyun.origin", server.origin());
    ShadowLog.stream = System.out;
    // The device is on an unmetered line (Robolectric's default network is a metered mobile one).
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    try {
      MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
      WebViewHost.loadPage(a);
      long end = System.currentTimeMillis() + 60_000;
      while (!"done".equals(a.offline.state) && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
      }
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("host: fill " + a.offline.state + ", " + a.offline.statusJson());
      System.out.println("host: the origin was asked " + server.requests);
      // A second start on the same data: the listed files come from the cache, not the origin.
      server.requests.clear();
      MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
      while (b.offline.listing == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
      }
      WebViewHost.loadPage(b);
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("host: second start " + b.offline.statusJson());
      System.out.println("host: the origin was asked " + server.requests);
    } finally {
      server.stop();
    }
  }
}
