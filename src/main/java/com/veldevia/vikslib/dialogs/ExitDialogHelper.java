/*
 * Builds and shows an exit confirmation dialog that also promotes up to two other apps and can
 * offer a rating button. Promoted entries come from the shared AppData.gPromotedApps list, which
 * gets a fallback pair when empty and is shuffled on each display. Each row's view tag carries its
 * app identifier to the click handler. Exit, a promotion click and the rating button each end in a
 * call to the handler's onExitApplication, so the host decides how the app closes.
 */
package com.veldevia.vikslib.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;
import com.veldevia.vikslib.AppData;
import com.veldevia.vikslib.R;
import com.veldevia.vikslib.interfaces.ExitDialogEventHandler;
import com.veldevia.vikslib.model.HouseAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ExitDialogHelper {
    private Context mContext;
    private AlertDialog mExitDialog;
    private ExitDialogEventHandler mHandler;

    public ExitDialogHelper(Context context, boolean skipHouseAdsCheck, ExitDialogEventHandler handler) {
        mContext = context;
        mHandler = handler;
        if(!skipHouseAdsCheck)
            AppData.retrieveHouseAds(mContext, null);
    }

    public void showExitApplicationDialog(boolean showRateButton) {
        View exitDialogView = View.inflate(mContext, R.layout.exit_dialog, null);
        ViewGroup promotionLayout = exitDialogView.findViewById(R.id.app_promotion_layout);
        int displayedApps = 0;
        for(HouseAd ad : getPromotedAppsList()) {
            displayedApps++;
            // The counter rises before the check. With five ads, the third pass sets it to 3 and
            // breaks, so two rows are added.
            if(displayedApps > 2) break;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View subview = inflater.inflate(R.layout.app_promotion_item, promotionLayout, false);
            // The tag carries the app identifier to the click listener, which reads it back with
            // getTag instead of capturing ad.
            subview.setTag(ad.appIdentifier);
            ImageView thumbnail = subview.findViewById(R.id.app_promotion_thumbnail);
            TextView title = subview.findViewById(R.id.app_promotion_title);
            TextView subTitle = subview.findViewById(R.id.app_promotion_description);
            // A localImageDrawable of -1 means no bundled image. The thumbnail is then loaded from
            // thumbnailUrl by Picasso, with the same drawable used as placeholder and on error.
            if(ad.localImageDrawable != -1)
                thumbnail.setImageResource(ad.localImageDrawable);
            else
                Picasso.get().load(ad.thumbnailUrl).error(R.drawable.google_play).placeholder(R.drawable.google_play).into(thumbnail);
            title.setText(ad.appName);
            subTitle.setText(ad.description);
            subview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickPromotedApp((String) v.getTag());
                }
            });
            promotionLayout.addView(subview);
        }
        // The rating button stays hidden unless requested. Pressing it opens this app's store page
        // and then exits.
        if(showRateButton) {
            Button button = exitDialogView.findViewById(R.id.exit_rateButton);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRatingPageAndExit();
                }
            });
        }
        // Show the dialog also containing app promotion
        AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(mContext);
        exitDialogBuilder.setView(exitDialogView);
        mExitDialog = exitDialogBuilder.create();
        mExitDialog.setTitle(
                Html.fromHtml("<font color='#0B656F'>"+ "Exit" +"</font>"));
        mExitDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Exit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit the application
                        mHandler.onExitApplication();
                    }
                });
        // Cancel is given no message, so pressing it only closes the dialog.
        mExitDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (Message) null);
        mExitDialog.setIcon(android.R.drawable.ic_dialog_alert);
        mExitDialog.show();
    }

    private void onClickPromotedApp(String appId) {
        // Identifiers starting with "EXT-" are external ads opened by URL. Any other identifier is
        // treated as a package name.
        if(appId.startsWith("EXT-")) {
            HouseAd housead = null;
            for(HouseAd ad : AppData.gPromotedApps) {
                if(ad.appIdentifier.equals(appId)) {
                    housead = ad;
                    break;
                }
            }
            // An "EXT-" id that is absent from AppData.gPromotedApps opens nothing, but the dialog
            // is still dismissed and the app still exits.
            if(housead == null) {
                mExitDialog.dismiss();
                mHandler.onExitApplication();
                return;
            }
            // androidTargetUrl wins when it is non-null. An empty result opens nothing, yet the
            // method still falls through to dismiss and exit below.
            String targetUrl = housead.androidTargetUrl == null ? housead.targetUrl : housead.androidTargetUrl;
            if (!targetUrl.isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                mContext.startActivity(browserIntent);
            }
        }
        else { // Launch the promoted app if it is installed
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appId);
            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            } else {
                // Open google play
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + appId));
                mContext.startActivity(intent);
            }
        }
        // Close the exit page
        mExitDialog.dismiss();
        mHandler.onExitApplication();
    }

    private void showRatingPageAndExit()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The application context's package name is used, so the store page shown is this app's
        // own.
        intent.setData(Uri.parse("market://details?id=" + mContext.getApplicationContext().getPackageName()));
        mExitDialog.dismiss();
        mContext.startActivity(intent);
        mHandler.onExitApplication();
    }

    private List<HouseAd> getPromotedAppsList() {
        // A null or empty shared list is replaced by a fallback of up to two entries. Any entry
        // whose id equals AppData.APP_ID is skipped, so the fallback never promotes the running
        // app.
        if(AppData.gPromotedApps == null || AppData.gPromotedApps.size() <= 0) {
            AppData.gPromotedApps = new ArrayList<>();
            // Add the apps and shuffle them later on
            if(!AppData.APP_ID.equals("example.Inspirations"))
                AppData.gPromotedApps.add(new HouseAd("example.Inspirations", "Inspirations", "Best inspirational app with quotes, stories, images and videos!", -1));
            if(!AppData.APP_ID.equals("example.funnyvid"))
                AppData.gPromotedApps.add(new HouseAd("example.funnyvid", "Funny Videos", "Watch best funny and crazy videos!", -1));
        }
        long seed = System.nanoTime();
        // The list is shuffled in place, so the order of the shared AppData.gPromotedApps changes
        // for every user of it, not just this dialog.
        Collections.shuffle(AppData.gPromotedApps, new Random(seed));
        Collections.shuffle(AppData.gPromotedApps, new Random(seed));
        return AppData.gPromotedApps;
    }

    /**
     * Lets the host start the house-ad fetch later, for example when the constructor was told to
     * skip it.
     */
    public void retrieveHouseAds() {
        AppData.retrieveHouseAds(mContext, null);
    }
}
