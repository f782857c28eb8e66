package xtc.server.proxy;

import java.lang.reflect.Proxy;

import xtc.server.XTCruntimeException;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * The ProxyService creates Dynamic Proxies for regular objects. This is handy
 * for if common functionality or aspects of an object should be handled
 * centrally. Such cases are e.g. call counting, executing the call in a seperate
 * thread (=job) or measuring the performance of calls. Therefore a number of
 * predefined proxy-types is defined. By adding more interceptors, the
 * proxy-service can be extended with more aspects.
 * 
 * 
 */
public class ProxyService {

	private JobScheduler scheduler;
	private ConnectionManager connectionManager;

	/**
	 * The minimum dependency for proxy services that are involved in the
	 * execution of calls is a jobscheduler.
	 * 
	 * @param scheduler
	 */
	public ProxyService(ConnectionManager connectionManager, JobScheduler scheduler) {
		this.scheduler = scheduler;
		this.connectionManager = connectionManager;
	}

	/**
	 * Creates a dynamic proxy for an existing object (do not take the proxy and
	 * the original object)
	 * 
	 * @param impl
	 *            the original object (delegate)
	 * @param iface
	 *            the interface, the original object implements
	 * @param type
	 */
	public <T> T createProxy(ProxyType type, Object impl, Class<T> iface) {
		// A null type throws NullPointerException at the switch.
		Interceptor interceptor = null;
		// timer and invocationCounter always throw. callprinter uses neither the scheduler nor the
		// connection manager.
		switch (type) {
		case jobworker:
			interceptor = new JobInterceptor(impl, scheduler);
			break;
		case clientInterceptor:
			interceptor = new ClientInterceptor(impl, connectionManager, scheduler);
			break;
		case timer:
			throw new XTCruntimeException("Not implemented yet");
		case invocationCounter:
			throw new XTCruntimeException("Not implemented yet");
		case callprinter:
			interceptor = new CallPrinterInterceptor(impl);
			break;
		}
		// The proxy implements only iface and uses impl's class loader. impl must implement iface
		// for the forwarded calls to work. The cast holds because the proxy implements iface.
		return (T) Proxy.newProxyInstance(impl.getClass().getClassLoader(),
				new Class[] { iface }, interceptor);
	}
}
