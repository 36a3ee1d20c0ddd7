/*
 * Moves the WebView up and down in step with the on-screen keyboard animation, sharing state with
 * MainActivity. onPrepare sets imeAnimating and records the current shift and keyboard height.
 * onStart records whether the keyboard is opening, and onProgress sets translationY each frame
 * from the live keyboard inset. onEnd clears the flag and either restarts the keyboard poll or
 * resets the shift. Once gameOver is set, the view is no longer moved.
 */
package com.telrevia.oyun;

import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;

import java.util.List;

import kotlin.ranges.RangesKt;

/**
 * Klavye (IME) animasyonu boyunca WebView'i klavyeyle birlikte dikey kaydırır.
 */
public final class ImeAnimationCallback extends WindowInsetsAnimation.Callback {
    /** onStart'ta kök pencerenin insets'ine göre klavyenin görünür olup olmadığı. */
    public boolean imeVisibleAtStart;
    /** Animasyon başında WebView'in yukarı kayma miktarı (px). */
    public float startOffset;
    /** Animasyon başındaki klavye yüksekliği (px); kapanışta kayma buna oranlanır. */
    public int imeHeightAtStart;
    public final MainActivity activity;
    public final FrameLayout layout;


    public ImeAnimationCallback(final FrameLayout layout, final MainActivity activity) {
        // DISPATCH_MODE_STOP keeps the animation from being dispatched to child views of the view
        // this callback is set on.
        super(DISPATCH_MODE_STOP);
        this.activity = activity;
        this.layout = layout;
    }


    @Override
    public void onPrepare(final WindowInsetsAnimation a) {
        if ((a.getTypeMask() & WindowInsets.Type.ime()) != 0) {
            if (activity.gameOver) return;
            activity.imeAnimating = true;
            // Cancelling a running view animation first keeps it from overwriting the translation
            // read next.
            activity.web.animate().cancel();
            // Stored as a positive number because the WebView is shifted up with a negative
            // translation.
            startOffset = -activity.web.getTranslationY();
            imeHeightAtStart = activity.imeHeight;
            // Animasyon başlamadan önce sayfada klavye betiği çalıştırılır.
            activity.web.evaluateJavascript(activity.KEYBOARD_SCRIPT, activity::signalKeyboard);
        }
    }


    @Override
    public WindowInsetsAnimation.Bounds onStart(
            final WindowInsetsAnimation a,
            final WindowInsetsAnimation.Bounds b) {
        // Klavyenin görünürlüğü kök pencerenin insets'inden okunur.
        if ((a.getTypeMask() & WindowInsets.Type.ime()) != 0) {
            final var ins = layout.getRootWindowInsets();
            // At onStart the root insets already show the animation's end state, so true here
            // means the keyboard is opening.
            imeVisibleAtStart = ins != null && ins.isVisible(WindowInsets.Type.ime());
        }
        return b;
    }


    @Override
    public WindowInsets onProgress(final WindowInsets ins,
                                   final List<WindowInsetsAnimation> run) {
        // Frames outside an IME animation begun in onPrepare leave the view alone.
        if (!activity.imeAnimating || activity.gameOver)
            return ins;
        final int imeBottom = ins.getInsets(WindowInsets.Type.ime()).bottom;
        float ikame = 0f;
        if (imeVisibleAtStart) {
            // Açılışta odak konumuna göre gereken kayma hesaplanır; başlangıç kaymasının
            // klavye yüksekliğiyle sınırlı kısmından az olmaz.
            final double keyboardBottom = activity.keyboardBottom;
            if (!(keyboardBottom < 0) && imeBottom > 0) {
                final double height = activity.web.getHeight();
                final double target = keyboardBottom * height
                        + 18 * activity.getResources().getDisplayMetrics().density;
                // For a 2000 px WebView, keyboardBottom 0.9 and density 2.75, the target is 1800 +
                // 49.5 = 1849.5. With imeBottom 800 the visible height is 1200, so 649.5 px of
                // shift is asked for and kept within 0 to 800 by coerceIn.
                ikame = (float) RangesKt.coerceIn(target - (height - imeBottom), 0.0, imeBottom);
            }
            // The larger value wins, so an opening keyboard never pulls the page below where it
            // already sat, up to the keyboard's height.
            ikame = Math.max(ikame, Math.min(startOffset, imeBottom));
        } else if (imeHeightAtStart > 0) {
            // Kapanışta kayma klavye yüksekliğiyle orantılı azalır.
            ikame = startOffset * imeBottom / imeHeightAtStart;
        }
        activity.web.setTranslationY(-ikame);
        return ins;
    }


    @Override
    public void onEnd(final WindowInsetsAnimation a) {
        if ((a.getTypeMask() & WindowInsets.Type.ime()) != 0) {
            // The flag is cleared before the gameOver check, so it never stays set after a game
            // ends.
            activity.imeAnimating = false;
            if (activity.gameOver) return;
            // Klavye açık kaldıysa klavye yoklaması yeniden başlatılır; kapandıysa kayma sıfırlanır.
            if (activity.imeHeight > 0) {
                // Removing first keeps only one keyboardPoll queued.
                activity.handler.removeCallbacks(activity.keyboardPoll);
                activity.handler.post(activity.keyboardPoll);
            } else {
                activity.web.setTranslationY(0f);
            }
        }
    }

}
