/*
 * Fetches a URL into a local cache file, or posts a local file, and reports the outcome to one
 * IFilePullListener. pull reuses a cached file less than a day old. Otherwise download streams the
 * body into a timestamped temp file, and onHttpSuccess renames that file over the target. QpHttp
 * calls back onHttpReceive, onHttpError and onHttpSuccess on this object. The fields hold a single
 * transfer's state, and mHandler is set first by pull and push.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class FilePull implements QpIHttpListener
{
	public IFilePullListener mHandler = null;
	public QpHttp mHttp = null;	
	
	private FileOutputStream fout = null;
	private String pathname = null;
	private String temp = null;
	private String imgUrl = null;

	private void download(Context ctx, String url, String file) {
		mHttp = new QpHttp(this);

		//tempName
		temp = file+new Date().getTime();
		
		// the temp file is removed first, so the download always starts at 0
		File f = new File(temp);
		new File(temp).delete();
		int pos = 0;
		if (f.exists()) {
			pos = (int) f.length();
		}
		
		try {
			// If the stream cannot be opened, mHttp is cleared so the check below reports EFAILED
			// without calling getData.
			fout = new FileOutputStream(temp, true);
		} catch (Exception e) {
			mHttp = null;
		}

		if (mHttp == null) {
			this.onDownloadResult(IFilePullListener.EFAILED,pathname);
			return;
		}
		
		this.pathname = file;
		mHttp.getData(ctx, url, pos);
	}

	public static boolean isResourceDownloaded(String pathname) {
		File file = new File(pathname);
		if (file.exists()) {
			return true;
		}
		return false;
	}
	
	//判断缓存是否过期
	public static boolean isResourceOverCacheTime(String pathname) {
		File file = new File(pathname);
		long times = file.lastModified();
		long now = new Date().getTime();
		// One day is 86,400,000 ms; a file modified 25 hours ago counts as expired, one modified
		// 23 hours ago is served from cache.
		long interval = 1000 * 60 * 60 * 24;
		if((now - times) > interval) return true;
		return false;
	}
	
	private void upload(Context ctx, String url, String file) {
		mHttp = new QpHttp(this);

		File localfile = new File(file);	
		mHttp.postFile(ctx, url, localfile);
	}

	public void onDownloadResult(int result, String file) {
		mHandler.onDownloadResult(result, file);
	}

	@Override
	public void onHttpError(int error) {
		mHttp = null;
		QpUtils.closeQuietly(fout);
		fout = null;
		pathname = null;
		onDownloadResult(IFilePullListener.EFAILED, pathname);
	}

	@Override
	public void onHttpReceive(byte[] res) {
		boolean ok = true;
		
		try {
			if (fout != null)
				fout.write(res);
		} catch (Exception e) {
			ok = false;
			e.printStackTrace();
		}
		// Each chunk is also kept as text. For an upload no temp file is open, so this response
		// body is what onHttpSuccess reports.
		if(res != null) imgUrl = new String(res);

		if (!ok) onHttpError(-9);
	}

	@Override
	public void onHttpSuccess() {
		mHttp = null;
		QpUtils.closeQuietly(fout);
		fout = null;

		// Only download sets pathname. A download therefore replaces the target and reports its
		// path, while an upload reports the response text held in imgUrl.
		if (pathname != null) {
			new File(pathname).delete();
			new File(temp).renameTo(new File(pathname));
			imgUrl = pathname;
		}
		onDownloadResult(IFilePullListener.ESUCCESS, imgUrl);
	}

	
	public void pull(Context ctx, String url, IFilePullListener handler) {
		mHandler = handler;

		String f = QpUtils.pathNameFromURL(url);
		if (isResourceDownloaded(f)) {
			//判断缓存是否过期
			if(isResourceOverCacheTime(f)) {
				new File(f).delete();
				download(ctx, url, f);
			}
			else {
				pathname = f;
				onDownloadResult(IFilePullListener.ESUCCESS, pathname);
			}
		} else {
			download(ctx, url, f);
		}
	}
	
	public void push(Context ctx, String url, String file, IFilePullListener handler) {
		mHandler = handler;
		upload(ctx, url, file);
	}
		
}
