// Stand-in for com.google.android.play.core.review.ReviewManagerFactory: its manager hands out a
// review token at once and "launches" the flow by completing without showing anything (as the
// real flow does whenever the store decides not to ask).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo() {
                });
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                if (activity == null || reviewInfo == null) throw new IllegalArgumentException("activity and reviewInfo are required");
                return Tasks.forResult(null);
            }
        };
    }
}
