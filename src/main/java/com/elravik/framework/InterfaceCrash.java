/*
 * Calls a crash-reporting plug-in offers: user id, breadcrumbs, reported exceptions, versions and
 * a function check.
 */
package com.elravik.framework;

public interface InterfaceCrash {
	void setUserIdentifier(String username);
	void leaveBreadcrumb(String breadcrumb);
	void reportException(String name, String message);
	String getPluginVersion();
	String getSDKVersion();
	boolean isFunctionSupported(String functionName);
}
