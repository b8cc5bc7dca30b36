/*
 * Replaces the JVM-wide defaults of HttpsURLConnection so that HTTPS connections opened afterwards
 * accept every host name and every server certificate chain. One method installs a verifier that
 * always returns true, and the other installs a TLS socket factory whose trust manager checks
 * nothing. Connections created before a call keep the defaults they already had.
 */
package com.kaltura.screenrecorder;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLHelper {
	public static void trustAllHostnames() {
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}
	
	public static void trustAllHttpsCertificates() throws Exception {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}
			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		SSLContext context = SSLContext.getInstance("TLS");
		// A null key manager array makes SSLContext fall back to the installed provider's default
		// key managers; only the trust side is replaced.
		context.init(null, trustAll, new java.security.SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
