/*
 * Starts MainActivity under Robolectric against a local GameServer serving stubs/oyun, then checks
 * the URL its WebView was pointed at, the page text that comes back through the activity's
 * WebViewClient, and that the server saw a request for the root.
 */
package com.telrevia.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.GameServer;
import stubserver.WebViewHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Port 0 lets the system pick a free port, and origin() reports the one in use.
   */
  final GameServer server = new GameServer(new File("stubs/oyun"), 0);

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void startsAndLoadsThePageFromTheOrigin() throws Exception {
    System.setProperty("oyun.origin", server.origin());
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(server.origin() + "/?utm_source=android&utm_medium=client", shadowOf(a.web).getLastLoadedUrl());
    String html = WebViewHost.loadPage(a);
    assertTrue(html.contains("<title>Oyun</title>"));
    assertTrue(server.requests.contains("GET /"));
  }
}
