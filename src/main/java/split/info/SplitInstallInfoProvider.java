/*
 * Adapts another ContextSupplier: each get() call wraps the Context that delegate supplies in a
 * new SplitInstallInfo.
 */
package split.info;

import android.content.Context;

import splitcore.ContextSupplier;

public final class SplitInstallInfoProvider implements ContextSupplier {

    private final ContextSupplier delegate;

    public SplitInstallInfoProvider(ContextSupplier delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object get() {
        Context context = (Context) this.delegate.get();
        return new SplitInstallInfo(context);
    }
}
