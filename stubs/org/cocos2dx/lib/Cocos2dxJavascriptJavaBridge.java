/*
 * Stand-in for the Cocos2d-x engine's script bridge, which runs a script in the game's
 * JavaScript engine. There is no script engine here: it prints each script it is given
 * and keeps them in order, so that a run shows what reached the game.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
	public static final List<String> scripts = new CopyOnWriteArrayList<String>();

	public static void evalString(String script) {
		System.out.println("[game script] " + script);
		scripts.add(script);
	}
}
