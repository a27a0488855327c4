/*
 * Shows a star-rating dialog and posts any feedback text it collects to a review endpoint with
 * Volley. A toast tells the user whether the post succeeded. The request carries the app id,
 * language, message and installed version code as POST form parameters.
 */
package com.veldevia.vikslib.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.veldevia.vikslib.AppData;
import com.veldevia.vikslib.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

public class RatingDialogHelper {
    public static void showRatingDialog(final Context context)
    {
        new RatingDialog.Builder(context)
                .threshold(3)
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
            @Override
            public void onFormSubmitted(String feedback) {
                submitAppReview(context, feedback);
            }
        }).build().show();
    }

    private static void submitAppReview(final Context context, final String message) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://reviews.example/api/submit/review",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Toast.makeText(context, "Thank you for the feedback!", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "Feedback could not be sent. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("appId", AppData.APP_ID);
                params.put("language", AppData.APP_LANGUAGE);
                params.put("message", message);
                try {
                    // If the package lookup fails, the version parameter is left out and the other
                    // three are still sent.
                    params.put("version", "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException e) {}
                return params;
            }
        };
        // The request goes onto the shared queue from VolleySingleton, and both callbacks show
        // their toasts with the passed context.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
}
