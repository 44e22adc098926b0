/*
 * Stand-in for the CarouselView library's page factory (the library is not served here).
 */
package com.synnapps.carouselview;

import android.view.View;

public interface ViewListener {
    View setViewForPosition(int position);
}
