/*
 * Stand-in for Alipay's environment switch (billing is not rebuilt): it keeps the
 * environment it is given.
 */
package com.alipay.sdk.app;

public class EnvUtils {
	public enum EnvEnum { ONLINE, SANDBOX }

	private static EnvEnum sEnv = EnvEnum.ONLINE;

	public static void setEnv(EnvEnum env) {
		sEnv = env;
	}
}
