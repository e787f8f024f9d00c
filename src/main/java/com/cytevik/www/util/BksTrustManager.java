/*
 * X509TrustManager that checks server certificate chains through a delegate. The constructor tries
 * to build the delegate from a BKS key store. If that fails, delegate stays null and each server
 * check falls back to the platform's default trust managers. Client checks and accepted issuers do
 * not go through a delegate.
 */
package com.cytevik.www.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class BksTrustManager implements X509TrustManager {
	X509TrustManager delegate;

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
		try {
			serverTrustManager().checkServerTrusted(chain, authType);
		} catch (GeneralSecurityException e) {
			// A rejected chain arrives as CertificateException, a GeneralSecurityException, and
			// reaches the caller unchecked as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	private X509TrustManager serverTrustManager() throws GeneralSecurityException {
		if (delegate != null) {
			return delegate;
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store makes the factory use the platform's default certificates. This lookup
		// repeats on every check, since its result is not stored in delegate.
		tmf.init((KeyStore) null);
		for (TrustManager trustManager : tmf.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				return (X509TrustManager) trustManager;
			}
		}
		throw new KeyStoreException("No X509TrustManager available");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	// 自定义TrustManager
	public  BksTrustManager() {

		try {
			KeyStore keyStore = KeyStore.getInstance("BKS");

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(keyStore);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			for (int i = 0; i < trustManagers.length; i++) {
				TrustManager trustManager = trustManagers[i];
				if (trustManager instanceof X509TrustManager) {
					// Only the first X509TrustManager found is kept.
					delegate = (X509TrustManager) trustManager;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
