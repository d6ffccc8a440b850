package com.normebex.labeled.core;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;
import com.squareup.leakcanary.LeakCanary;

/**
 * Application subclass that hands out the shared label store, database and media store query, so
 * components reach them through the application context.
 */
public class LabeledContext extends Application {
    public LabelStore getLabelStore() {
        return LabelStore.getInstance(getDatabase());
    }

    public LabelDatabase getDatabase() {
        return LabelDatabase.getInstance(this);
    }

    public MediaStoreQuery getMediaStoreQuery() {
        return MediaStoreQuery.getInstance(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialization runs only when the check on this context returns false; Fresco is set up
        // in that same branch, so it is skipped otherwise.
        if(!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
            Fresco.initialize(this);
        }
    }
}
