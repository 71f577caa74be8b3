/*
 * Footer view for the load-more gesture of a pull-to-refresh list. The constructor inflates the
 * footer layout into this LinearLayout and keeps the content, progress bar and hint views.
 * setState swaps the hint for the progress bar while loading. setBottomMargin and getBottomMargin
 * let the list grow the content's bottom margin as the user pulls up, and hide and show collapse
 * or restore its height.
 */
package com.autonavi.love.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.autonavi.love.R;

/**
 * The load-more footer of XListView. Pulling up grows its bottom margin; it is clickable, and
 * XListView sets its click listener.
 */
public class XListViewFooter extends LinearLayout {
    /**
     * State codes for setState; any value other than 1 or 2 shows the normal hint.
     */
    public final static int STATE_NORMAL = 0;
    public final static int STATE_READY = 1;
    public final static int STATE_LOADING = 2;

    private View contentView;
    private ProgressBar progressBar;
    private TextView hintView;

    public XListViewFooter(Context context) {
        super(context);
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
        addView(moreView);
        // Inflating with a null root drops the layout's own params, so params are set after
        // addView; MATCH_PARENT makes the footer span the list.
        moreView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentView = moreView.findViewById(R.id.xlistview_footer_content);
        progressBar = (ProgressBar) moreView.findViewById(R.id.xlistview_footer_progressbar);
        hintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
        setClickable(true);
    }

    /**
     * 0 normal (view more), 1 ready (release to load), 2 loading.
     */
    public void setState(int state) {
        // While loading only the progress bar shows. INVISIBLE rather than GONE keeps the row's
        // height steady as the views swap.
        if (state == STATE_LOADING) {
            hintView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(state == STATE_READY ? "松开载入更多" : "查看更多");
        }
    }

    /**
     * A negative margin is ignored.
     */
    public void setBottomMargin(int height) {
        if (height < 0) {
            return;
        }
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * Collapses the footer to no height.
     */
    public void hide() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        // Height 0 hides the content while the footer itself stays in the list; show returns it to
        // WRAP_CONTENT.
        lp.height = 0;
        contentView.setLayoutParams(lp);
    }

    public void show() {
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        lp.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(lp);
    }
}
