/*
 * Stand-in for the CocosPlay runtime's share bridge (that runtime is a host and is not
 * rebuilt): it prints the share result it is given.
 */
package com.cocosplay.bridge;

public class CocosPlayShareBridge {
	public static void notifyShareResult(String bridgeName, int code, String msg) {
		System.out.println("[CocosPlay share result] " + bridgeName + " " + code + " " + msg);
	}
}
