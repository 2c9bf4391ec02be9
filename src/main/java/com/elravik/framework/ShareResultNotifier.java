/*
 * Runnable that delivers one share result to the scripting side. The bridge name comes from the
 * share plugin's class name; for example, "com.x.ShareY" becomes "com/x/ShareY2". When a Cocos
 * Play bridge is present, the result goes only to that bridge. Otherwise, statistics are recorded
 * and the native callback is invoked.
 */
package com.elravik.framework;

import com.cocosplay.bridge.CocosPlayShareBridge;

final class ShareResultNotifier implements Runnable {
    final InterfaceShare share;
    final int resultCode;
    final String resultMessage;

    ShareResultNotifier(InterfaceShare share, int resultCode, String resultMessage) {
        this.share = share;
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
    }

    @Override
    public final void run() {
        String className = this.share.getClass().getName();
        String bridgeName = (className + "2").replace('.', '/');
        if (PluginWrapper.getCocosPlayBridge() != null) {
            CocosPlayShareBridge.notifyShareResult(bridgeName, this.resultCode, this.resultMessage);
        } else {
            // Statistics use the plugin's simple class name, not the slash form.
            Statistics.onActionResult(this.share.getClass().getSimpleName(), this.resultCode, this.resultMessage);
            NativeInvoker.nativeOnShareResult(bridgeName, this.resultCode, this.resultMessage);
        }
    }
}
