/*
 * Stand-in for Alipay's environment switch (billing is not rebuilt): it prints the
 * environment it is given.
 */
package com.alipay.sdk.app;

public class EnvUtils {
	public enum EnvEnum { ONLINE, SANDBOX }

	public static void setEnv(EnvEnum env) {
		System.out.println("[Alipay] environment " + env);
	}
}
