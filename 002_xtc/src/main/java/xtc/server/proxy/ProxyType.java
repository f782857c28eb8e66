/*
 * Selects the interceptor ProxyService.createProxy places behind a proxy.
 */
package xtc.server.proxy;

public enum ProxyType {
	jobworker, clientInterceptor, timer, invocationCounter, callprinter;
}
