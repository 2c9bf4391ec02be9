/*
 * Wraps the platform's default X509 trust manager and forwards each certificate check to it. The
 * constructor takes the first X509TrustManager offered by the default TrustManagerFactory. If none
 * is found, both check methods throw CertificateException for every chain, and getAcceptedIssuers
 * returns an empty array.
 */
package org.cocos2dx.javascript.doormobi;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyX509TrustManager implements X509TrustManager {

	// the platform's default trust manager, which does the actual checks
	private final X509TrustManager defaultTrustManager;

	public MyX509TrustManager() {
		X509TrustManager found = null;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trusted CA certificates.
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					found = (X509TrustManager) tm;
					break;
				}
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		// found stays null when the factory throws or offers no X509 manager.
		defaultTrustManager = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (defaultTrustManager == null)
			throw new CertificateException("no default trust manager");
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (defaultTrustManager == null)
			throw new CertificateException("no default trust manager");
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		if (defaultTrustManager == null)
			return new X509Certificate[0];
		return defaultTrustManager.getAcceptedIssuers();
	}
}
