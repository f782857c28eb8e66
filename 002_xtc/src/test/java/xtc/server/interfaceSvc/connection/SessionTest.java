/*
 * Checks the transaction handling of Session and ConnectionManager01 against a dynamic-proxy
 * XTCtaMgr whose begin hands out numbered XTCtransaction proxies. Those proxies append each
 * commit, rollback and leave to calls as number:name. Each test ends by comparing that recorded
 * order.
 */
package xtc.server.interfaceSvc.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import xtc.driver.XTCconnectionID;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;

/**
 * Transaction rules of a session: an implicit transaction ends with its call (commit on success,
 * rollback on failure); an explicit one is only unbound from the thread and is rolled back at
 * logout.
 */
public class SessionTest {

	/** Calls on the transactions handed out, e.g. "1:commit". */
	private final List<String> calls = new ArrayList<String>();
	private XTCtaMgr taMgr;

	@Before
	public void setUp() {
		taMgr = (XTCtaMgr) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { XTCtaMgr.class },
				new InvocationHandler() {
					// Numbers start at 1 and grow with each begin, so the first transaction of a
					// test is 1.
					private int next = 1;

					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("begin")) {
							return transaction(next++);
						}
						// Only begin is served; anything else fails, naming the method.
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private XTCtransaction transaction(final int number) {
		return (XTCtransaction) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { XTCtransaction.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("commit") || name.equals("rollback") || name.equals("leave")) {
							calls.add(number + ":" + name);
						}
						// Every method returns null; only the three ending calls are recorded.
						return null;
					}
				});
	}

	@Test
	public void implicitTransactionEndsWithTheCall() throws Throwable {
		Session session = new Session(new XTCconnectionID(1, 7), taMgr);
		// prepare and cleanup bracket one call: within it getTransaction returns the same
		// transaction, and cleanup(true) commits it and unbinds it, so checkTransaction gives
		// null.
		session.prepare();
		XTCtransaction first = session.getTransaction();
		assertSame(first, session.getTransaction());
		session.cleanup(true);
		assertNull(session.checkTransaction());
		session.prepare();
		// The next call begins transaction 2, which cleanup(false) rolls back.
		assertNotSame(first, session.getTransaction());
		session.cleanup(false);
		assertEquals("[1:commit, 2:rollback]", calls.toString());
	}

	@Test
	public void explicitTransactionOutlivesCallsUntilLogout() throws Throwable {
		ConnectionManager01 manager = new ConnectionManager01(taMgr, null, null, null);
		XTCconnectionID id = manager.login("xtc", "xtc");
		manager.prepare(id);
		// begin(false) makes the transaction explicit, so the cleanup after it only records a
		// leave and keeps the transaction.
		manager.getSession(id).begin(false);
		manager.cleanup(id, true);
		manager.prepare(id);
		XTCtransaction explicit = manager.getSession(id).getTransaction();
		manager.cleanup(id, true);
		// After two calls, each ended by a leave, the same transaction is still bound, and logout
		// rolls it back.
		assertSame(explicit, manager.getSession(id).checkTransaction());
		manager.logout(id);
		assertEquals("[1:leave, 1:leave, 1:rollback]", calls.toString());
	}

	@Test(expected = xtc.server.XTCexception.class)
	public void wrongKeyIsRefused() throws Throwable {
		ConnectionManager01 manager = new ConnectionManager01(taMgr, null, null, null);
		XTCconnectionID id = manager.login("xtc", "xtc");
		// A key off by one from the one login issued makes getSession throw XTCexception.
		manager.getSession(new XTCconnectionID(id.ID, id.key + 1));
	}
}
