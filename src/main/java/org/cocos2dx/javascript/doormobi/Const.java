/*
 * Builds the app's storage paths under external storage, reads the version code and creates any
 * missing folders. InitDoorMobiDIR must run before anything reads the path fields, which stay null
 * until then.
 */
package org.cocos2dx.javascript.doormobi;

import android.content.Context;

import java.io.File;

public class Const
{
	// internal dir
	public static String QPWDIR;
	public static String QPPPNGDIR;	// directory that stores .png files
	public static String QPPKGDIR;	// directory that stores downloaded packages
	public static int versionCode;
	public static void InitDoorMobiDIR(Context ctx)
	{
		// Each path ends with a separator so callers can append a file name; QPWDIR and QPPKGDIR
		// are the same folder.
		QPWDIR = android.os.Environment.getExternalStorageDirectory().toString() + File.separator + ".doormobi" + File.separator;
		QPPPNGDIR = android.os.Environment.getExternalStorageDirectory().toString() + File.separator + ".doormobi" + File.separator + "image" + File.separator;
		QPPKGDIR =	android.os.Environment.getExternalStorageDirectory().toString() + File.separator + ".doormobi" + File.separator;

		versionCode = Utils.getVersionCode(ctx);
		
		// create dirs
		File dir = new File(QPWDIR);
		if (!dir.exists())
			dir.mkdirs();
		
		dir = new File(QPPPNGDIR);
		if (!dir.exists())
			dir.mkdirs();
		
		dir = new File(QPPKGDIR);
		if (!dir.exists())
			dir.mkdirs();
	}
}
