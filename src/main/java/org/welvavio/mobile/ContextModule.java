package org.welvavio.mobile;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

/**
 * The application's context, for the graph's Android-facing objects. Making one also records it
 * for the providers that take no arguments (AndroidModule), so it is made before the graph.
 */
@Module
public class ContextModule {
    private static volatile Context applicationContext;

    private final Context context;

    public ContextModule(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
        applicationContext = this.context;
    }

    @Provides
    public Context appContext() {
        return context;
    }

    /** The context of the last module made. */
    static Context applicationContext() {
        return applicationContext;
    }
}
