/*
 * Receives a package download's progress percentage and its final success or failure.
 */
package org.cocos2dx.javascript.doormobi;

public interface IHallMgrListener {	
	void onDownloadPkgSuccess();
	void onDownloadPkgProgress(int percent);
	void onDownloadPkgFailure();
}
