/*
 * Shows a row of page dots in which the dot at the current position uses the highlighted drawable.
 * init must run first: it records the count, pads each side by a third of the current width and
 * adds one equally weighted ImageView per dot. setPos then swaps the drawables of the old and new
 * dots, which mImageViews holds by index.
 */
package com.talletia.UserHelp;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

class CountIndicatorView extends LinearLayout {

    private int mTotalCnt = 0;
    private int mCurPos = 0;

    private ArrayList<Integer> mDotsPos = new ArrayList<Integer>();

    ArrayList<ImageView> mImageViews = new ArrayList<ImageView>();

    private int mWidth;
    private int mHeight;
    private int mGap;

    public CountIndicatorView(Context context) {
        super(context);
    }

    public CountIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CountIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Does nothing for a count of zero or less; a count of one hides the row, though its single
     * dot is still built.
     */
    public void init(int totalCnt) {
        mTotalCnt = totalCnt;

     
        Log.d("IndicatorDebug", "init,totalCnt=" + totalCnt);

        if (mTotalCnt > 0) {
            if (mTotalCnt == 1) {
                setVisibility(View.GONE);
            }
            countDotsPos();
            addViewByDotsPos();

            requestLayout();
        }
    }

    /**
     * getWidth() is 0 until the view has been laid out, so calling init earlier adds no padding;
     * at a width of 300, each side gains 100.
     */
    private void countDotsPos() {

        int sidePadding = getWidth() / 3;

       
        setPadding(getPaddingLeft() + sidePadding, getPaddingTop(),
                getPaddingRight() + sidePadding, getPaddingBottom());
       

        Log.d("IndicatorDebug", "countDotsPos,mWidth/3=" + sidePadding);
    }

    private void addViewByDotsPos() {
        for (int i = 0; i < mTotalCnt; i++) {
            ImageView view = new ImageView(getContext());

            if (i != mCurPos) {
                view.setImageResource(R.drawable.dot);
            } else {
                view.setImageResource(R.drawable.dot_on);
            }


            view.setMinimumWidth(14);
            view.setMinimumHeight(14);

            // A weight of 1 splits the width evenly between the dots.
            LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            param.weight = 1;
            addView(view, param);
        
                mImageViews.add(view);
            
           
            requestLayout();
        }
    }

    /**
     * Out-of-range positions are ignored, which also covers any call before init, since mTotalCnt
     * is then 0.
     */
    public void setPos(int pos) {
        if (pos < 0 || pos >= mTotalCnt) {
            return;
        }

        int prePos = mCurPos;
        mCurPos = pos;

        mImageViews.get(prePos).setImageResource(R.drawable.dot);
        mImageViews.get(mCurPos).setImageResource(R.drawable.dot_on);
    }
}
