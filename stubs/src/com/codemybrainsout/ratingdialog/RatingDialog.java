// Stand-in for the RatingDialog library (codemybrainsout): a plain dialog built in code that asks
// for a star rating, opens the store page for high ratings and collects feedback for low ones.
package com.codemybrainsout.ratingdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

/**
 * Shows at every call to show(), as a plain Dialog does. The library's builder also takes a
 * session count, so its dialog appears only once that many sessions have passed; this stub has no
 * way to set one.
 */
public class RatingDialog extends Dialog {
    private final int threshold;
    private final Builder.RatingDialogFormListener formListener;

    private RatingDialog(Context context, int threshold, Builder.RatingDialogFormListener formListener) {
        super(context);
        this.threshold = threshold;
        this.formListener = formListener;
        setContentView(buildContent(context));
    }

    private View buildContent(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(context);
        title.setText("How was your experience with us?");
        root.addView(title, wrap());

        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        root.addView(ratingBar, wrap());

        EditText feedback = new EditText(context);
        feedback.setHint("Tell us where we can improve");
        feedback.setVisibility(View.GONE);
        root.addView(feedback, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button submit = new Button(context);
        submit.setText("Submit");
        submit.setVisibility(View.GONE);
        root.addView(submit, wrap());

        Button later = new Button(context);
        later.setText("Maybe later");
        root.addView(later, wrap());

        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (rating <= threshold) {
                feedback.setVisibility(View.VISIBLE);
                submit.setVisibility(View.VISIBLE);
            } else {
                openStorePage(context);
                dismiss();
            }
        });

        submit.setOnClickListener(v -> {
            String text = feedback.getText() == null ? "" : feedback.getText().toString().trim();
            if (text.isEmpty()) {
                feedback.setError("Please enter your feedback");
                return;
            }
            if (formListener != null) {
                formListener.onFormSubmitted(text);
            }
            dismiss();
        });

        later.setOnClickListener(v -> dismiss());
        return root;
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static void openStorePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app here: nothing to open.
        }
    }

    public static class Builder {
        private final Context context;
        private int threshold = 3;
        private RatingDialogFormListener formListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            this.formListener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(context, threshold, formListener);
        }

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }
    }
}
