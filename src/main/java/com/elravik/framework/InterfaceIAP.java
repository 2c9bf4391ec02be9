/*
 * Calls a payment plug-in offers: paying for a product table, its order id and versions.
 */
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceIAP {
	void payForProduct(Hashtable<String, String> info);
	String getOrderId();
	void setDebugMode(boolean debug);
	String getPluginId();
	String getPluginVersion();
	String getSDKVersion();
}
