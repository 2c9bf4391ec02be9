/*
 * Static helpers: build file paths by joining Const directory prefixes with a file name or with a
 * URL's last segment, check for an active connected network, and close streams while ignoring
 * errors.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;

/**
 * 工具类
 *
 */
public class QpUtils {

    /**
     * 图片目录
     */
    public static String getPngPathName() {
        return Const.QPPPNGDIR;
    }

    /**
     * 根据文件名得到图片路径
     */
    public static String getPngPathNameFromFile(String fileName) {
        return Const.QPPPNGDIR + fileName;
    }

    /**
     * 根据文件名得到工作目录下的路径
     */
    public static String pathNameFromFile(String fileName) {
        return Const.QPWDIR + fileName;
    }

    /**
     * 根据ＵＲＬ得到文件名及路径
     */
    public static String pathNameFromURL(String url) {
        // If there is no '/', lastIndexOf gives -1 and the whole URL is used; ".../img/a.png"
        // yields a.png.
        int nPos = url.lastIndexOf('/');
        String szFname = url.substring(nPos+1);
        return Const.QPPPNGDIR + szFname;
    }

    /**
     * 根据ＵＲＬ得到文件名及路径（type为1时放在包目录，否则放在工作目录）
     */
    public static String pathNameFromURL(String url, int type) {
        int nPos = url.lastIndexOf('/');
        String szFname = url.substring(nPos+1);
        // Any type other than HallMgr.EDTYPE_PKG selects the working directory.
        if (type == HallMgr.EDTYPE_PKG) {
            return Const.QPPKGDIR + szFname;
        }
        return Const.QPWDIR + szFname;
    }

    /**
     * 判断网络是否连通
     *
     * @param context
     *            上下文
     * @return 是否连通
     */
    public static boolean hasNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 关闭文件或流，可为空，忽略异常
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

}
