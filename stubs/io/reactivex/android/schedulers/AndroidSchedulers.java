// Stand-in for io.reactivex.android.schedulers.AndroidSchedulers: RxJava schedulers that run work
// by posting it to a Looper's Handler (mainThread(): the main Looper).
package io.reactivex.android.schedulers;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class AndroidSchedulers {
    private static final class MainHolder {
        static final Scheduler MAIN = from(Looper.getMainLooper());
    }

    private AndroidSchedulers() {
    }

    public static Scheduler mainThread() {
        return MainHolder.MAIN;
    }

    public static Scheduler from(Looper looper) {
        if (looper == null) throw new NullPointerException("looper == null");
        Handler handler = new Handler(looper);
        return Schedulers.from(handler::post);
    }
}
