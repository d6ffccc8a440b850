package com.normebex.labeled;

import com.normebex.labeled.core.LabelStore;
import com.normebex.labeled.core.LabeledContext;
import com.normebex.labeled.database.LabelDatabase;
import com.normebex.labeled.database.MediaStoreQuery;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import standin.MediaStoreProvider;

/** What a new app process on a phone starts with: no singletons yet, and a media store. */
public final class Phone {
    private Phone() {
    }

    public static LabeledContext start() {
        forgetSingletons();
        MediaStoreProvider.install();
        return (LabeledContext) RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps static fields from one test to the next; a new process would not. */
    public static void forgetSingletons() {
        try {
            for (Class<?> c : new Class<?>[]{LabelDatabase.class, LabelStore.class, MediaStoreQuery.class}) {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
