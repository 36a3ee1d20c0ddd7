/*
 * On every global layout, measures how much of the root view lies below the visible window frame.
 * It reports that to the activity as the IME height, or zero when the gap is small.
 */
package unnamed;

import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.telrevia.oyun.MainActivity;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final FrameLayout root;
    public final MainActivity activity;

    public KeyboardLayoutListener(FrameLayout root, MainActivity activity) {
        this.root = root;
        this.activity = activity;
    }

    @Override
    public final void onGlobalLayout() {
        Rect rect = new Rect();
        FrameLayout frameLayout = this.root;
        frameLayout.getWindowVisibleDisplayFrame(rect);
        int height = frameLayout.getRootView().getHeight();
        // For example, a root height of 2000 and a visible bottom of 1400 give 600, which is above
        // 300, so 600 is reported. A bottom of 1900 gives 100, which is reported as 0.
        int i = height - rect.bottom;
        // Görünür alan yüksekliğin %15'inden fazla daralmadıysa klavye açık sayılmaz
        if (i <= height * 0.15d) {
            i = 0;
        }
        this.activity.setImeHeight(i);
    }
}
