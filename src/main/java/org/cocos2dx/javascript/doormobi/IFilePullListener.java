/*
 * Receives FilePull outcomes: ESUCCESS or EFAILED, with a path or response text.
 */
package org.cocos2dx.javascript.doormobi;

public interface IFilePullListener {
	final static int ESUCCESS = 0;
	final static int EFAILED = -1;
	
	void onDownloadResult(int result, String file);
}
