// Stand-in for the media server client API's client: sends each call over HTTP to the configured
// endpoint with the session id and partner id, values as URL parameters and a file as the body,
// and reads the object back from the server's reply (java.util.Properties text).
package com.kaltura.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

public class KalturaClient {
	private KalturaConfiguration m_configuration;
	private String m_sessionId;

	public KalturaClient(KalturaConfiguration configuration) {
		m_configuration = configuration;
	}

	public void setSessionId(String sessionId) {
		m_sessionId = sessionId;
	}

	public KalturaUploadTokenService getUploadTokenService() {
		return new KalturaUploadTokenService(this);
	}

	public KalturaMediaService getMediaService() {
		return new KalturaMediaService(this);
	}

	/** Calls service/action with the object's set fields and the name, value pairs as parameters. */
	Properties call(String service, String action, Object object, File body, String... params)
			throws KalturaApiException, IOException {
		StringBuilder query = new StringBuilder("ks=" + URLEncoder.encode(m_sessionId, "UTF-8")
				+ "&partnerId=" + m_configuration.m_partnerId);
		for (int i = 0; i < params.length; i += 2)
			query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		try {
			if (object != null) {
				for (Field field : object.getClass().getFields()) {
					Object value = field.get(object);
					if (value != null)
						query.append('&').append(field.getName()).append('=')
								.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		URL url = new URL(m_configuration.m_endpoint + "/" + service + "/" + action + "?" + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		try {
			if (body != null) {
				// A stream, not a channel: stopping the upload interrupts the thread mid-chunk
				InputStream chunk = new FileInputStream(body);
				try {
					byte[] buffer = new byte[8192];
					for (int read; (read = chunk.read(buffer)) > 0;)
						out.write(buffer, 0, read);
				} finally {
					chunk.close();
				}
			}
		} finally {
			out.close();
		}
		boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		Properties reply = new Properties();
		InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
		try {
			reply.load(in);
		} finally {
			in.close();
		}
		if (!ok)
			throw new KalturaApiException(reply.getProperty("message"));
		return reply;
	}

	/** Builds an object of the type from the reply's values for its public fields. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T> T read(Properties reply, Class<T> type) {
		try {
			T object = type.newInstance();
			for (Field field : type.getFields()) {
				String value = reply.getProperty(field.getName());
				Class<?> fieldType = field.getType();
				if (value == null)
					continue;
				else if (fieldType == String.class)
					field.set(object, value);
				else if (fieldType == long.class)
					field.setLong(object, Long.parseLong(value));
				else if (fieldType == double.class)
					field.setDouble(object, Double.parseDouble(value));
				else if (fieldType == Integer.class)
					field.set(object, Integer.valueOf(value));
				else
					field.set(object, Enum.valueOf((Class) fieldType, value));
			}
			return object;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + type.getSimpleName() + " from " + reply, e);
		}
	}
}
