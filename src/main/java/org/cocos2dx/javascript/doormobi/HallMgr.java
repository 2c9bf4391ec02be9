/*
 * Downloads an install package to local storage and hands it to the system installer, reporting
 * progress and outcome to an IHallMgrListener. downloadPkg skips the transfer when the file
 * already exists. Otherwise download writes into a .tmp file that QpHttp fills through
 * onHttpReceive, and onHttpSuccess renames it into place. downloadType doubles as a busy flag: it
 * is EDTYPE_NONE when idle and is reset by both onHttpError and onHttpSuccess.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public class HallMgr extends NativeAPI implements QpIHttpListener 
{
	private IHallMgrListener mListener;
	private QpHttp mHttp;
	
	private FileOutputStream fout;
	private int sizeTotal = 0;
	private int sizeCurr = 0;
	private String pathname = null;
	private int downloadType;
	
	public static int EDTYPE_NONE = 0;
	public static int EDTYPE_PKG = 1;

	
	public HallMgr(Context ctx, IHallMgrListener listener) {
		super();
		fout = null;
		mListener = listener;
		downloadType = EDTYPE_NONE;
	}
	
	private void download(Context ctx, String url, String file, int type) {
		// A call made while a transfer is running is ignored, and the listener is not told.
		if (downloadType != EDTYPE_NONE)
			return;
		mHttp = new QpHttp(this);
		
		// the old temp file is removed first, so the download always starts at 0
		File f = new File(file+".tmp");
		f.delete();
		int pos = 0;
		if (f.exists()) {
			pos = (int) f.length();
		}
		
		try {
			fout = new FileOutputStream(f, true);
		} catch (Exception e) {
			mHttp = null;
		}
		
		if (mHttp == null) {
			if (type == EDTYPE_PKG)
				mListener.onDownloadPkgFailure();
			return;
		}
		
		this.pathname = file;
		// sizeCurr starts at the offset so the progress also counts bytes already on disk.
		sizeCurr = pos;
		this.downloadType = type;
		mHttp.getData(ctx, url, pos);
	}

	public static boolean isResourceDownloaded(String pathname) {
		File file = new File(pathname);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	public void cancelDownload() {
		if (downloadType == EDTYPE_NONE)
			return;
		downloadType = EDTYPE_PKG;
		mHttp.cancelUpdate();
	}
	
	public void downloadPkg(Context ctx, int sizeTotal, String url) {
		this.sizeTotal = sizeTotal;
		// The existence check and the download target both use the path built with EDTYPE_PKG.
		String path = QpUtils.pathNameFromURL(url, EDTYPE_PKG);
		if (isResourceDownloaded(path)) {
			mListener.onDownloadPkgSuccess();
		} else {
			download(ctx, url, QpUtils.pathNameFromURL(url, EDTYPE_PKG), EDTYPE_PKG);
		}
	}
	

	public void installPkg(Context ctx, String pkgName) {
		String pathname = QpUtils.pathNameFromURL(pkgName, EDTYPE_PKG);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// 7.0 及以上需通过 FileProvider 提供安装包的 Uri
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The authority string must match the FileProvider declared for the app, or
			// getUriForFile throws.
			Uri apkUri = FileProvider.getUriForFile(
					ctx,
					"org.doormobi.chess.fileProvider",
					new File(pathname));

			intent.setDataAndType(apkUri,
					"application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(new File(pathname)),
					"application/vnd.android.package-archive");    
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   	
		}
		
		ctx.startActivity(intent);
		
		// The app's own process ends right after the installer starts, so nothing after this call
		// runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onHttpError(int errcode) {
		// The type is captured before the reset because it decides whether the listener hears of
		// the failure.
		int type = downloadType;
		
		mHttp = null;
		downloadType = EDTYPE_NONE;
		QpUtils.closeQuietly(fout);
		fout = null;
		pathname = null;
		if (type == EDTYPE_PKG)
			mListener.onDownloadPkgFailure();
	}

	@Override
	public void onHttpReceive(byte[] res) {
		boolean ok = true;
		
		try {
			fout.write(res);
		} catch (Exception e) {
			ok = false;
			e.printStackTrace();
		}
		
		if (!ok) {
			onHttpError(-9);
			return;
		}

		sizeCurr += res.length;
		if (EDTYPE_PKG == this.downloadType) {
			if (sizeTotal > 0) {
				// The value is computed in double so sizeCurr*100 cannot overflow int, e.g.
				// 512,000 of 2,048,000 bytes gives 25; the sizeTotal check avoids dividing by
				// zero.
				int percent = (int) (((double)sizeCurr*100) / sizeTotal);
				mListener.onDownloadPkgProgress(percent);
				QpLog.log("progress : "+percent);
			}
		}
	}

	@Override
	public void onHttpSuccess() {
		int type = downloadType;
		String fileName = pathname;
		
		mHttp = null;
		downloadType = EDTYPE_NONE;
		QpUtils.closeQuietly(fout);
		fout = null;
		pathname = null;
		
		// Any existing target is removed so renameTo can move the .tmp file into place; fileName
		// was saved before pathname was cleared.
		new File(fileName).delete();
		new File(fileName+".tmp").renameTo(new File(fileName));
		
		if (type == EDTYPE_PKG) {
			mListener.onDownloadPkgSuccess();
		}
	}
}
