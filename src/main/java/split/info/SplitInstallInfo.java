/*
 * Holds an app Context and its package name, read once at construction; only code in this package
 * can create it.
 */
package split.info;

import android.content.Context;

import common.TaggedLogger;

public final class SplitInstallInfo {

    private static final TaggedLogger logger = new TaggedLogger("SplitInstallInfoProvider");
    private final Context context;
    private final String packageName;

    SplitInstallInfo(Context context) {
        this.context = context;
        this.packageName = context.getPackageName();
    }
}
