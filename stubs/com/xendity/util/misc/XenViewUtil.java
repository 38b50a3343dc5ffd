// Stand-in for the Xendity view helper: reports a view's size once it is laid out.
package com.xendity.util.misc;

import android.view.View;

public final class XenViewUtil {
    public interface SizeCallback {
        void onSize(int width, int height);
    }

    /** Calls back at once if the view has a size, else once after its next layout. */
    public static void getViewSizeWhenReady(View view, SizeCallback callback) {
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            callback.onSize(view.getWidth(), view.getHeight());
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                callback.onSize(v.getWidth(), v.getHeight());
            }
        });
    }
}
