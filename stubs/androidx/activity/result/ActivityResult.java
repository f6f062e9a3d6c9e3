// Stand-in for androidx.activity.result.ActivityResult: the result code and data an activity
// started for a result sent back.
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;

public final class ActivityResult {
    private final int resultCode;
    private final Intent data;

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }

    @Override
    public String toString() {
        String code = resultCode == Activity.RESULT_OK ? "RESULT_OK"
                : resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(resultCode);
        return "ActivityResult{resultCode=" + code + ", data=" + data + "}";
    }
}
