/*
 * Shimmer frame that swaps its shimmer settings on each start and stop: while running, the base
 * alpha is 0.5, and stopping switches to full alpha 1.0 before the parent stops. Setting the
 * shimmer before calling super means every start applies the dimmed settings, even after a stop.
 */
package com.mirovex.directlinkgenerator;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.shimmer.Shimmer;
import com.facebook.shimmer.ShimmerFrameLayout;

public class ShimmerLayout extends ShimmerFrameLayout {

    Shimmer shimmer_on = new Shimmer.AlphaHighlightBuilder().setBaseAlpha(0.5f).build();
    Shimmer shimmer_off = new Shimmer.AlphaHighlightBuilder().setBaseAlpha(1.0f).build();

    public ShimmerLayout(Context context) {
        super(context);
    }

    public ShimmerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void startShimmer() {
        setShimmer(shimmer_on);
        super.startShimmer();
    }

    @Override
    public void stopShimmer() {
        setShimmer(shimmer_off);
        super.stopShimmer();
    }

}
