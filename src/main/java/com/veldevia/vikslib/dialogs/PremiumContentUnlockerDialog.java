/*
 * Shows a title-less dialog offering to unlock premium content by watching a video. The heading
 * and description strings depend on whether that content is already active. Pressing the watch
 * button forwards to the handler's onVideoWatchClicked, and either button closes the dialog.
 */
package com.veldevia.vikslib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veldevia.vikslib.R;
import com.veldevia.vikslib.interfaces.PremiumContentEventHandler;

public class PremiumContentUnlockerDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private boolean mCurrentActivationState;
    private PremiumContentEventHandler mHandler;

    PremiumContentUnlockerDialog(Context context, boolean currentActivationState, PremiumContentEventHandler handler) {
        super(context);
        mContext = context;
        mCurrentActivationState = currentActivationState;
        mHandler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be dropped before setContentView, because window features cannot
        // be requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.premium_content_dialog);
        initUI();
    }

    private void initUI() {
        TextView premiumHeading = findViewById(R.id.premium_content_heading);
        // The same flag picks both the heading and the description, using the "on" strings when
        // the content is already active.
        premiumHeading.setText(mCurrentActivationState? mContext.getString(R.string.premium_content_heading_on) : mContext.getString(R.string.premium_content_heading_off));
        TextView premiumContent = findViewById(R.id.premium_content_description);
        premiumContent.setText(mCurrentActivationState? mContext.getString(R.string.premium_content_description_on) : mContext.getString(R.string.premium_content_description_off));
        // Video button
        findViewById(R.id.watchVideoButton).setOnClickListener(this);
        // Ignore button
        findViewById(R.id.ignoreButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the watch button notifies the handler. The ignore button just falls through to
        // dismiss.
        if(v.getId() == R.id.watchVideoButton)
            mHandler.onVideoWatchClicked();
        this.dismiss();
    }
}
