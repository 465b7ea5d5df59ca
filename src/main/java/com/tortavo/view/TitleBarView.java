/*
 * Title bar with a back image, a title and a refresh control. Clicks on the back and refresh
 * controls are forwarded to an optional OnTitleBarClickListener. The host sets the back button's
 * visibility and the title text.
 */
package com.tortavo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.laibiji.hm.R;

public class TitleBarView extends LinearLayout {

    private ImageView mImgBack;
    private TextView mTvTitle;
    private TextView mTvRefresh;

    private OnTitleBarClickListener mOnTitleBarClickListener;

    public TitleBarView(Context context) {
        super(context);
        initView(context);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TitleBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Inflates view_title_bar into this LinearLayout and wires both click handlers; clicks made
     * before a listener is set are ignored.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this);

        mImgBack = findViewById(R.id.title_bar_back);
        mImgBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnTitleBarClickListener != null) {
                    mOnTitleBarClickListener.OnTitleBarBack();
                }
            }
        });
        mTvTitle = findViewById(R.id.title_bar_text);
        mTvRefresh = findViewById(R.id.title_bar_refresh);
        mTvRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnTitleBarClickListener != null) {
                    mOnTitleBarClickListener.OnTitleBarRefresh();
                }
            }
        });
    }

    /**
     * True only when the back image is VISIBLE, so GONE and INVISIBLE both count as hidden.
     */
    public boolean isBackBtnShow() {
        return mImgBack.getVisibility() == View.VISIBLE;
    }

    public void setBackImgVisibility(boolean show) {
        if (show) {
            mImgBack.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden back image takes no space and the title
            // shifts into its place.
            mImgBack.setVisibility(View.GONE);
        }
    }

    public void setOnTitleBarClickListener(OnTitleBarClickListener listener) {
        mOnTitleBarClickListener = listener;
    }

    public void setTitleText(String text) {
        mTvTitle.setText(text);
    }

    public interface OnTitleBarClickListener {
        void OnTitleBarBack();

        void OnTitleBarRefresh();
    }
}
