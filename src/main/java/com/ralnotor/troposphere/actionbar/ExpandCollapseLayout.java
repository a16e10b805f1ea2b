/*
 * Lays out exactly two children: the second is right-aligned and the first sits to its left, both
 * centred vertically. Two frame animations morph between a 44dp icon and the expanded search
 * width. collapseToIcon shrinks the second child while sliding the first toward the centre, then
 * swaps the toolbar back in. expandFromIcon does the reverse. The animations steer layout by
 * writing the second child's layout width and the shared firstViewX field, then calling
 * requestLayout on every frame.
 */
package com.ralnotor.troposphere.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ralnotor.troposphere.utils.Utils;

public class ExpandCollapseLayout extends ViewGroup {
    private static final String TAG = "exp_col";
    private View firstView;
    private View secondView;
    private int margin;
    /**
     * Forced left position of the first child during animations. onLayout honours it only when it
     * is positive, so the initial 0 and the -1 written when an animation ends let onLayout compute
     * the position itself.
     */
    private int firstViewX;
    
    public ExpandCollapseLayout(Context context) {
        super(context);
    }
    
    public ExpandCollapseLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    public ExpandCollapseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout reads children 0 and 1 directly, so any other child count is rejected at
        // inflation.
        if (getChildCount() != 2) throw new IllegalArgumentException("There should be only 2 children");
        firstView = getChildAt(0);
        secondView = getChildAt(1);
        // Gap of 5dp kept at the right edge and between the two children.
        margin = Utils.dp2px(5);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int widthMeasure = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int heightMeasure = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        firstView.measure(widthMeasure, heightMeasure);
        // A positive layout width, as the animations write, is used exactly. MATCH_PARENT and
        // WRAP_CONTENT are negative constants, so they make the second child fill the whole width.
        if (secondView.getLayoutParams().width > 0) {
            secondView.measure(MeasureSpec.makeMeasureSpec(secondView.getLayoutParams().width, MeasureSpec.EXACTLY), heightMeasure);
        } else {
            secondView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasure);
        }
        // Takes the full spec size in both dimensions, whatever the spec mode.
        setMeasuredDimension(w, h);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w2 = secondView.getMeasuredWidth();
        // Clamps the second child to the width minus both margins. For example, with width 300,
        // margin 10 and a measured width of 320, w2 becomes 280 and x becomes 10.
        w2 = Math.min(w2, right - left - margin - margin);
        int h2 = secondView.getMeasuredHeight();
        int x = right - left - w2 - margin;
        int y = (bottom - top - h2) >> 1;
        secondView.layout(x, y, x + w2, y + h2);
        
        int w1 = firstView.getMeasuredWidth();
        int h1 = firstView.getMeasuredHeight();
        // Starts the first child just left of the second, then pins it at margin when more room is
        // free. With width 300, w2 100, w1 50 and margin 10, x is 130, so it is pinned to 10. With
        // w2 280, x is -50, which pushes the first child off the left edge.
        x = (getWidth() - w2 - w1) - margin - margin;
        if (x > margin) {
            x = margin;
        }
        y = (bottom - top - h1) >> 1;
        if (firstViewX > 0) {
            x = firstViewX;
        }
        firstView.layout(x, y, x + w1, y + h1);
    }
    
    /**
     * Hides the toolbar and shows this layout. It then shrinks the second child from the expanded
     * width to 44dp while the first child slides from margin toward the centre. The measured sizes
     * from the last layout pass feed the shift.
     */
    public void collapseToIcon(final View toolbar, final View searchBarView) {
        toolbar.setVisibility(GONE);
        setVisibility(VISIBLE);
        setAlpha(1f);
        final int endWidth = Utils.dp2px(44);
        final int additionalWidth = Utils.dp2px(SearchBarView.EXPANDED_VIEW_WIDTH) - endWidth;
        secondView.getLayoutParams().width = endWidth + additionalWidth;
        // Half of the free space beside the first child. With width 300, margin 10 and w1 50, the
        // shift is 120, so the child ends at x 130, close to the centred 125.
        final int firstViewShift = (getMeasuredWidth() - margin - firstView.getMeasuredWidth()) >> 1;
        firstViewX = margin;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At time 0 the second child has the full expanded width; at time 1 it is 44dp
                // wide.
                secondView.getLayoutParams().width = endWidth + (int)(additionalWidth * (1 - interpolatedTime));
                firstViewX = margin + (int)(firstViewShift * interpolatedTime);
                // A relayout is needed on every frame so that onMeasure and onLayout pick up the
                // new width and offset.
                requestLayout();
            }
            
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(SearchBarView.ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setVisibility(VISIBLE);
                toolbar.setAlpha(1f);
                searchBarView.setVisibility(GONE);
                // Returns positioning to onLayout once the toolbar is back and the search bar is
                // gone.
                firstViewX = -1;
            }
        });
        startAnimation(animation);
    }
    
    /**
     * Hides the given view and grows the second child from 44dp to the expanded width. Meanwhile
     * the first child slides from the horizontal centre to the left margin.
     */
    public void expandFromIcon(View view) {
        view.setVisibility(GONE);
        setVisibility(VISIBLE);
        firstView.setVisibility(VISIBLE);
        setAlpha(1f);
        final int startWidth = Utils.dp2px(44);
        final int additionalWidth = Utils.dp2px(SearchBarView.EXPANDED_VIEW_WIDTH) - startWidth;
        secondView.getLayoutParams().width = startWidth;
        final int firstViewStartX = (getMeasuredWidth() - firstView.getMeasuredWidth())>>1;
        firstViewX = firstViewStartX;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                secondView.getLayoutParams().width = startWidth + (int)(additionalWidth * interpolatedTime);
                // At time 0 the first child's x equals firstViewStartX, the centred position; at
                // time 1 it equals margin.
                firstViewX = margin + (int)((firstViewStartX - margin) * (1 - interpolatedTime));
                requestLayout();
                // On the final frame the forced position is cleared, so later layouts place the
                // first child normally.
                if (interpolatedTime == 1f) {
                    firstViewX = -1;
                }
            }
            
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(SearchBarView.ANIMATION_DURATION);
        startAnimation(animation);
    }
}
