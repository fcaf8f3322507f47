/*
 * Exposes transpiler settings to B4J code. Each setter writes a static field on BANano, so a value
 * is shared globally and stays in force for later builds rather than belonging to one options
 * object.
 */
package com.ab.banano;

import anywheresoftware.b4a.BA;

@BA.Author("Sam Placeholder")
@BA.ShortName("BANanoTranspilerOptions")
public class BANanoTranspilerOptions {
	public void setShowWarningDeadCode(boolean show) {
		BANano.mShowWarningDeadCode = show;
	}
	
	public void setRemoveDeadCode(boolean remove) {
		BANano.mRemoveDeadCode = remove;
	}
	
	public void setMergeAllCSSFiles(boolean bool) {
		BANano.mMergeAllCSSFiles = bool;
	}
	
	public void setMergeAllJavascriptFiles(boolean bool) {
		BANano.mMergeAllJavascriptFiles = bool;
	}

	/**
	 * One call sets both the gzip flag and the minimum size in kilobytes.
	 */
	public void GZipGeneratedWebsite(double minSizeKB) {
			BANano.mGzipWebsite = true;
			BANano.mMinSizeKb = minSizeKB;
		}
	
	public void setMinifyOnline(boolean bool) {
		BANano.mCompressOnline = bool;
	}
	
	public void setUseServiceWorker(boolean bool) {
		BANano.mUseServiceWorker = bool;
	}
	
	public void setExternalTestConnectionServer(String server) {
		// A trailing slash is added when missing, so "host" and "host/" are stored alike, and the
		// comparison below matches either form.
		if (server.endsWith("/") == false) {
			server+= "/";
		}
		if (server.equalsIgnoreCase("http://testserver.example/")) {
			BA.LogError("You are using http://testserver.example as your ExternalTestConnectionServer!");
			BA.LogError("Do not use this server for production as this is my personal server and there");
			BA.LogError("is NO GUARANTEE this server will keep working!");
		}
		BANano.mExternalTestConnectServer = server;
	}
}
