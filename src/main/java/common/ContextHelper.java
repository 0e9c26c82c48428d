package common;

import android.content.Context;

public final class ContextHelper {

    /**
     * Static helpers only; never instantiated.
     */
    private ContextHelper() {}

    /**
     * Returns the application context, or the given context when it has none (e.g. while the
     * application itself is being created).
     */
    public static Context getApplicationContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
