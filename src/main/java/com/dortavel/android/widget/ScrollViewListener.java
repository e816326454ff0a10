/*
 * Callback interface that receives an ObservableScrollView with its new and previous scroll
 * offsets.
 */
package com.dortavel.android.widget;

public interface ScrollViewListener {

    /**
     * Takes the new offsets x and y, then the previous offsets oldx and oldy.
     */
    void onScrollChanged(ObservableScrollView scrollView,
                         int x, int y, int oldx, int oldy);

}
