/*
 * Loads the user's colored or custom pages through a query of MyApplication on an io thread and
 * hands the list to a callback on the main thread. fetchColoredPages and fetchCustomPages only
 * choose the query. fetch checks the fragment before starting, and deliver checks it again when
 * the result arrives.
 */
package loader;

import android.content.Context;

import com.daldario.coloring.club.MyApplication;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import app.userpages.UserPagesFragment;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Reads the user's pages from MediaStore off the main thread and hands the list back on it, as
 * long as the fragment that asked is still added.
 */
public class PageLoader {

    /**
     * A weak reference, so a load still running does not keep a finished fragment in memory.
     */
    private final WeakReference<UserPagesFragment> fragmentRef;

    public PageLoader(WeakReference<UserPagesFragment> fragmentRef) {
        this.fragmentRef = fragmentRef;
    }

    public void fetchColoredPages(PagesCallback callback) {
        fetch(MyApplication::getColoredPages, callback);
    }

    public void fetchCustomPages(PagesCallback callback) {
        fetch(MyApplication::getCustomPages, callback);
    }

    private void fetch(PageQuery query, PagesCallback callback) {
        UserPagesFragment fragment = fragmentRef.get();
        // If the fragment is gone or detached, nothing loads and the callback never runs.
        if (fragment == null || fragment.getContext() == null) {
            return;
        }
        // The application context goes to the io thread so the query holds no reference to the
        // fragment's activity.
        Context context = fragment.requireContext().getApplicationContext();
        Single.fromCallable((Callable<List>) () -> query.pages(context))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pages -> deliver(pages, callback), Throwable::printStackTrace);
    }

    private void deliver(List pages, PagesCallback callback) {
        UserPagesFragment fragment = fragmentRef.get();
        // The fragment may have been removed while the query ran, so the check is made again here.
        if (fragment != null && fragment.isAdded()) {
            callback.onPagesLoaded(pages);
        }
    }

    private interface PageQuery {
        List pages(Context context);
    }

    /**
     * Receives the loaded pages on the main thread.
     */
    public interface PagesCallback {
        void onPagesLoaded(List pages);
    }
}
