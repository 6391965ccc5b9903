package com.ellerel.sendtopacs.api.utils;

import com.ellerel.license.util.CommonUtils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.util.PublicSuffixMatcherLoader;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http Request Utils Class
 */
public final class HttpRequest
{

	private static final Logger LOG = LoggerFactory.getLogger(HttpRequest.class);

	private HttpRequest()
	{

	}

	/**
	 * Send a request to the url and read the response body
	 *
	 * @param url url to connect
	 * @return response body, {@code null} if url is empty, {@code ""} on failure or no content
	 */
	public static String makeGet(String url)
	{
		LOG.debug("Try connect:{}", url);
		// An empty url returns null before any client is built, which sets it apart from the ""
		// returned on failure.
		if (CommonUtils.isEmpty(url)) {
			return null;
		}
		HttpGet httpGet = new HttpGet(url);
		HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
		addSystemSSL(url, builder);
		String proxyUrl = System.getProperty("http.proxyHost");
		if (!CommonUtils.isEmpty(proxyUrl)) {
			// The port is read only when a proxy host is set. A missing or non-numeric port throws
			// out of this method because it sits outside the try.
			int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
			builder.setProxy(new HttpHost(proxyUrl, proxyPort));
		}
		String responseData = "";
		// Try-with-resources closes the response first and then the client, on every path.
		try (
				CloseableHttpClient client = builder.build();
				CloseableHttpResponse response = client.execute(httpGet)
		) {
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// No content and a missing entity both return "", the same as a failed request.
			if (statusCode == HttpStatus.SC_NO_CONTENT || entity == null) {
				return responseData;
			}
			responseData = EntityUtils.toString(entity, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Failures are logged only at trace level, so callers see nothing but "".
			LOG.trace("Failed to get response from {}", url, e);
		}
		return responseData;
	}

	/**
	 * For https urls, set up the builder with the system default certificate and host name checks
	 *
	 * @param url to check https
	 * @param builder client builder
	 */
	private static void addSystemSSL(String url, HttpClientBuilder builder)
	{
		try {
			// This is a substring test on the lower-cased url, not a scheme check.
			if (url.toLowerCase(Locale.getDefault()).contains("https")) {
				SSLContext sslContext = SSLContexts.createSystemDefault();
				builder.setSSLContext(sslContext)
						.setSSLHostnameVerifier(new DefaultHostnameVerifier(PublicSuffixMatcherLoader.getDefault()));
			}
		} catch (Exception e) {
			LOG.trace("Failed to setup ssl {}", url, e);
		}
	}
}
