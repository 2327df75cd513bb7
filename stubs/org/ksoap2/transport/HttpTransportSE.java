/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE of the ksoap2-android SOAP client library (not
 * served by any reachable registry): posts a SOAP 1.1 envelope to a URL with
 * java.net.HttpURLConnection and reads the response envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
	private final String url;
	private final int timeout;

	/**
	 * The timeout in ms applies to connecting and to each read.
	 */
	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/**
	 * Sends the envelope's request and parses the response into it. HTTP 500 carries a SOAP fault
	 * and is parsed too; any other status than 200 throws.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = envelope.createRequestData();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "ksoap2-android");
			connection.setRequestProperty("SOAPAction", "\"" + (soapAction != null ? soapAction : "") + "\"");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("Connection", "close");
			connection.setFixedLengthStreamingMode(request.length);

			OutputStream out = connection.getOutputStream();
			try {
				out.write(request);
			}
			finally {
				out.close();
			}

			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR)
				throw new IOException("HTTP request failed, HTTP status: " + status);

			InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			if (in == null)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			try {
				envelope.parseResponse(in);
			}
			finally {
				in.close();
			}
		}
		finally {
			connection.disconnect();
		}
	}
}
