/*
 * Robolectric tests of how MainActivity lifts the WebView above the soft keyboard, and how it
 * reacts to renderer deaths and to the memory dialog. Keyboard motion is simulated with the root's
 * insets animation callbacks, a shorter display for the global-layout measurement, and answers to
 * the page's script callbacks. Renderer deaths go through the WebViewClient. The memory dialog is
 * raised with ActionTask MEMERR, a button is clicked, and the test waits for the recreated
 * activity.
 */
package com.telrevia.oyun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.GameServer;
import stubserver.WebViewHost;
import unnamed.ActionTask;

@RunWith(RobolectricTestRunner.class)
public class KeyboardMemoryTest {

  final GameServer server = new GameServer(new File("stubs/oyun"), 0);
  final WindowInsetsAnimation anim = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 100);
  ActivityController<MainActivity> c;
  MainActivity a;
  FrameLayout root;

  @Before
  public void start() throws Exception {
    System.setProperty("oyun.origin", server.origin());
    c = Robolectric.buildActivity(MainActivity.class).setup();
    a = settled();
  }

  @After
  public void stop() {
    server.stop();
  }

  /**
   * The WebView gets the root's full height so translations are measured against it.
   */
  MainActivity settled() throws Exception {
    idle(0);
    MainActivity m = c.get();
    for (long end = System.currentTimeMillis() + 20000; m.offline.listing == null && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
      idle(0);
    }
    idle(0);
    root = (FrameLayout) m.web.getParent();
    m.web.setBottom(root.getHeight());
    return m;
  }

  void idle(int ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  ValueCallback<String> cb() {
    return shadowOf(a.web).getLastEvaluatedJavascriptCallback();
  }

  WindowInsets ins(int h) {
    return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, h))
        .setVisible(WindowInsets.Type.ime(), h > 0).build();
  }

  /**
   * Shrinking the display by the keyboard height and firing a global layout sets imeHeight.
   */
  int layout(int ime) {
    shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getRootView().getHeight() - ime);
    root.getViewTreeObserver().dispatchOnGlobalLayout();
    return a.imeHeight;
  }

  /**
   * Order matters here. Prepare makes the activity evaluate its keyboard script, and the answer
   * stands for the page's reply to it. Height and insets are set before start.
   */
  void kb(int to, String answer) {
    root.dispatchWindowInsetsAnimationPrepare(anim);
    if (answer != null) cb().onReceiveValue(answer);
    layout(to);
    ReflectionHelpers.setField(root.getViewRootImpl(), "mLastWindowInsets", ins(to));
    root.dispatchWindowInsetsAnimationStart(anim, new WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 300)));
  }

  float frame(int h) {
    root.dispatchWindowInsetsAnimationProgress(ins(h), List.of(anim));
    return a.web.getTranslationY();
  }

  boolean gone(MainActivity m) {
    // A crash at renderer priority 2, which is recorded as "crash p2".
    return shadowOf(m.web).getWebViewClient().onRenderProcessGone(m.web, new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 2; }
    });
  }

  AlertDialog memerr() {
    new ActionTask(ActionTask.MEMERR, a).run();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  void click(AlertDialog d, int which, String text) {
    assertEquals(text, d.getButton(which).getText());
    d.getButton(which).performClick();
    idle(0);
  }

  @Test
  public void keyboardShiftsThePageFromTheRootsCallbacksUntilTheGameIsOver() {
    assertEquals(470, a.web.getHeight());
    kb(200, "0.9");
    assertEquals(a.KEYBOARD_SCRIPT, shadowOf(a.web).getLastEvaluatedJavascript());
    assertEquals(200, a.imeHeight);
    // With the page answering 0.9, the shift follows the animated inset: -71 at 100 and -171 at
    // 200.
    assertEquals(-71f, frame(100), 0.01);
    assertEquals(-171f, frame(200), 0.01);
    root.dispatchWindowInsetsAnimationEnd(anim);
    // Ending the animation starts polling the page. Each answer sets keyboardBottom and schedules
    // another poll about 500 ms later.
    ValueCallback<String> polled = cb();
    idle(0);
    assertNotSame(polled, cb());
    cb().onReceiveValue("0.5");
    assertEquals(0.5, a.keyboardBottom, 0);
    polled = cb();
    idle(500);
    assertNotSame(polled, cb());
    kb(0, null);
    assertEquals(0, a.imeHeight);
    // While closing, the last answer 0.5 gives -85.5 at 100, and the animation's end puts the page
    // back at 0. After that no poll follows.
    assertEquals(-85.5f, frame(100), 0.01);
    root.dispatchWindowInsetsAnimationEnd(anim);
    assertEquals(0f, a.web.getTranslationY(), 0);
    polled = cb();
    idle(1000);
    assertSame(polled, cb());
    // After cleanup the game is over, so an opening keyboard neither moves the page nor starts a
    // poll.
    a.cleanup(null, null);
    kb(200, null);
    assertEquals(0f, frame(200), 0);
    root.dispatchWindowInsetsAnimationEnd(anim);
    idle(1000);
    assertSame(polled, cb());
  }

  @Test
  public void keyboardCountsPastFifteenPercentAndOpensWithinItsHeight() {
    // The cut lies between 70 and 71 pixels, matching fifteen percent of the 470-pixel page, which
    // is 70.5.
    assertEquals(0, layout(70));
    assertEquals(71, layout(71));
    kb(200, "1.0");
    assertEquals(-200f, frame(200), 0.01);
    kb(150, "0.1");
    assertEquals(-150f, frame(150), 0.01);
  }

  @Test
  public void rendererDeathsRecreateThenAskAndLightModeStopsTheFill() throws Exception {
    SharedPreferences sp = a.getSharedPreferences("sf", 0);
    MainActivity first = a;
    // The first death is handled, recorded with count 1, and the activity is recreated without
    // asking.
    assertTrue(gone(a));
    assertEquals("crash p2", sp.getString("olumBekle", null));
    assertEquals(1, sp.getInt("olumN", 0));
    a = settled();
    assertNotSame(first, a);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // The second death raises the count to 2 and shows the dialog instead.
    gone(a);
    idle(0);
    assertEquals(2, sp.getInt("olumN", 0));
    click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE, "Hafif modda a\u00e7");
    a = settled();
    assertTrue(a.lightMode && sp.getBoolean("lightMode", false));
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // On the same Wi-Fi the earlier store may download but the light-mode one may not.
    assertEquals(true, first.offline.downloadAllowed.invoke());
    assertEquals(false, a.offline.downloadAllowed.invoke());
    WebViewHost.loadPage(a);
    idle(0);
    String js = shadowOf(a.web).getLastEvaluatedJavascript();
    assertTrue(js, js.contains(" h1 ") && js.contains("crash p2"));
  }

  @Test
  public void memoryDialogButtonsOfEachModeKeepOrSwitchTheModeAndRecreateOrClose() throws Exception {
    a.getSharedPreferences("sf", 0).edit().putBoolean("lightMode", true).commit();
    c.recreate();
    MainActivity old = a = settled();
    // In light mode, "Yeniden dene" keeps the mode, and the neutral button switches to normal and
    // clears the stored flag. In normal mode the neutral button keeps normal.
    click(memerr(), AlertDialog.BUTTON_POSITIVE, "Yeniden dene");
    a = settled();
    assertTrue(old != a && a.lightMode);
    click(memerr(), AlertDialog.BUTTON_NEUTRAL, "Normal modda a\u00e7");
    old = a;
    a = settled();
    assertFalse(old == a || a.lightMode || a.getSharedPreferences("sf", 0).getBoolean("lightMode", true));
    click(memerr(), AlertDialog.BUTTON_NEUTRAL, "Yeniden dene");
    old = a;
    a = settled();
    assertFalse(old == a || a.lightMode);
    AlertDialog d = memerr();
    // "Kapat" finishes the activity, after which MEMERR shows no new dialog.
    click(d, AlertDialog.BUTTON_NEGATIVE, "Kapat");
    assertTrue(a.isFinishing());
    assertSame(d, memerr());
  }
}
