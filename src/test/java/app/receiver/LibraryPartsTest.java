/*
 * Small Robolectric tests of shared library pieces, each exercised on its own. SignInCache is read
 * from the sign-in preference file. HashBuilder's chained hash is checked with a traced value. A
 * ReceiverRegistrar subclass is checked for how registration follows its enabled flag and its
 * listeners, and for notifyListeners. SplitInstallInfoProvider is checked to build its result from
 * the context its supplier returns. The registrar tests share the got list, into which both the
 * receiver and the listeners record what reaches them.
 */
package app.receiver;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import auth.cache.HashBuilder;
import auth.cache.SignInCache;
import common.TaggedLogger;
import split.info.SplitInstallInfo;
import split.info.SplitInstallInfoProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibraryPartsTest {

    /**
     * Both fields are set up again for each test, because JUnit creates a new test instance per
     * test method.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Object> got = new ArrayList<>();

    private class Registrar extends ReceiverRegistrar {
        /**
         * Listens for the action test.PING on the application context and records each received
         * action in got.
         */
        Registrar() { super(new TaggedLogger("test"), new IntentFilter("test.PING"), app); }
        @Override protected void onReceive(Context context, Intent intent) { got.add(intent.getAction()); }
    }

    @Test
    public void signInCacheReadsAccountNameThenItsJson() {
        SignInCache cache = SignInCache.getInstance(app);
        // Before anything is written, the cache finds no account.
        assertNull(cache.getSignInAccount());
        // The account is found in two steps: defaultGoogleSignInAccount holds the account name,
        // and the key googleSignInAccount: followed by that name holds the account's JSON.
        app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "u1")
                .putString("googleSignInAccount:u1", "{\"email\":\"a@b.c\",\"expirationTime\":\"0\","
                        + "\"obfuscatedIdentifier\":\"u1\",\"grantedScopes\":[]}").commit();
        // The cache was obtained before the preferences were written, so it reads them when
        // getSignInAccount is called.
        assertEquals("a@b.c", cache.getSignInAccount().getEmail());
    }

    @Test
    public void hashBuilderChainsWithPrime31() {
        // Traced from a start of 1 with a multiplier of 31: append(5) gives 1*31+5 = 36,
        // append(null) adds 0 to give 36*31 = 1116, and appendBoolean(true) adds 1 to give
        // 1116*31+1.
        assertEquals((1116 * 31 + 1), new HashBuilder().append(5).append(null).appendBoolean(true).hash());
    }

    @Test
    public void registrarKeepsOneReceiverWhileEnabledOrListenedTo() {
        Registrar registrar = new Registrar();
        // The listener's single callback argument is added to got, so broadcasts and listener
        // notices land in the same list.
        StateListener listener = got::add;
        registrar.setEnabled(true);
        registrar.listeners.add(listener);
        // Disabling does not unregister while a listener is still attached: the receiver stays
        // while either the flag or a listener needs it.
        registrar.setEnabled(false);
        assertTrue(registrar.isRegistered());
        // Exactly one receiver shows that enabling and then adding a listener did not register a
        // second one.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        app.sendBroadcast(new Intent("test.PING"));
        // Broadcasts are delivered on the main looper, so nothing reaches got until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("test.PING", got.get(0));

        registrar.listeners.remove(listener);
        // With the listener gone, disabling again removes the receiver.
        registrar.setEnabled(false);
        assertFalse(registrar.isRegistered());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void notifyListenersReachesEveryListener() {
        Registrar registrar = new Registrar();
        // The same method reference is added twice as two separate entries; the cast picks the
        // StateListener type for the lambda.
        registrar.listeners.add((StateListener) got::add);
        registrar.listeners.add((StateListener) got::add);
        registrar.notifyListeners("on");
        assertEquals(List.of("on", "on"), got);
    }

    @Test
    public void splitInfoIsBuiltFromTheDelegatesContext() {
        // A one-element array serves as a counter because the anonymous class cannot assign to a
        // local variable.
        int[] reads = new int[1];
        Context context = new ContextWrapper(app) {
            @Override public String getPackageName() { reads[0]++; return super.getPackageName(); }
        };
        Object info = new SplitInstallInfoProvider(() -> context).get();
        assertTrue(info instanceof SplitInstallInfo);
        // getPackageName is read exactly once: get builds its info from the context it is handed
        // and does not go back to it.
        assertEquals(1, reads[0]);
    }
}
