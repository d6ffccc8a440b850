/*
 * Base activity that gives subclasses the shared label database, label store and media query, all
 * reached through the application object.
 */
package com.normebex.labeled.activities;

import android.support.v7.app.AppCompatActivity;

import com.normebex.labeled.core.ActivityHelper;
import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;

public abstract class LabeledBaseActivity extends AppCompatActivity {
    private ActivityHelper helper;

    public LabelDatabase getLabelRepository() {
        return getLabeledContext().getDatabase();
    }

    public LabelStore getLabelStore() {
        return getLabeledContext().getLabelStore();
    }

    public LabeledContext getLabeledContext() {
        // The application object must be a LabeledContext, or this cast throws ClassCastException.
        return (LabeledContext) getApplicationContext();
    }

    public ActivityHelper getActivityHelper() {
        // Created on the first call and reused for the rest of this activity's lifetime.
        if(helper == null) helper = new ActivityHelper(this);
        return helper;
    }

    public MediaStoreQuery getLibrary() {
        // The media library query object comes from the application context.
        return getLabeledContext().getMediaStoreQuery();
    }
}
