/*
 * Base class for tests that talk to the stub back end. It starts one StubServer per JVM, keeps it
 * in a static field and resets it to its seed before every test. Robolectric runs main-thread
 * messages only when the main looper is idled, so await and settle pump that looper while worker
 * threads finish. loggedIn writes a seed user's data into UserPreferences the way a password login
 * leaves it.
 */
package com.fenbemex.goodmoney;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenbemex.goodmoney.application.UserPreferences;
import com.fenbemex.goodmoney.server.State;
import com.fenbemex.goodmoney.server.StubServer;

import org.junit.Before;

import java.util.concurrent.Callable;

/** Tests against the back end, started in-process once and reset to its seed before each test. */
public abstract class BackendTest {

    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        // Waits while another test run on this machine holds the port.
        for (int tries = 0; server == null; tries++) {
            try {
                // A BindException means the port is taken: the loop retries once a second and
                // rethrows after its 901st failure, about fifteen minutes.
                server = StubServer.start(StubServer.PORT, StubServer.SEED);
            } catch (java.net.BindException e) {
                if (tries > 900) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        // Runs before every test, also when the server was just started, so each test sees only
        // the seed data.
        server.reset();
    }

    /** Runs the main looper until the condition holds (worker threads and replies included). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline; the 20 ms sleep in the update part gives worker threads time, and
        // the looper is idled before every check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        // Reached only when the condition never held before the deadline.
        fail("timed out");
    }

    /** Lets replies still on their way land (screens that ask more than once as they open). */
    protected static void settle() {
        try {
            // Twenty rounds of 25 ms: about half a second of sleeping and idling.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The seed user with this phone, logged in on the device as after a password login (once the
     * replies to screens already open have landed, so that they can't write over it).
     */
    protected static State.User loggedIn(String phone) {
        // Settles first so replies to screens opened earlier cannot overwrite the values set
        // below.
        settle();
        for (State.User u : server.state.users) {
            if (u.phone.equals(phone)) {
                UserPreferences.setUserTicket(u.token);
                UserPreferences.setUserId(u.id);
                UserPreferences.setUserPhoneNo(u.phone);
                UserPreferences.setUserName(u.name);
                UserPreferences.setStoreId(u.sid);
                UserPreferences.setWealth(u.wealth);
                UserPreferences.setLogin(true);
                return u;
            }
        }
        // No seed user has this phone.
        throw new IllegalArgumentException(phone);
    }
}
