/*
 * Wraps one Apache HttpClient built with connect and socket timeouts and a single-connection
 * manager registered only for http. get and post run absolute URLs and return the raw response,
 * and readContent turns its body into a string. The basic manager holds one connection, so each
 * response must be consumed before the next request. readContent consumes it by reading the entity
 * fully.
 */
package com.mirivio.dinner.network;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * HTTP会话: GET/POST 绝对地址, 读取UTF-8响应
 */
public class HttpSession {
	private HttpClient moClient;

	public HttpSession(int piConnectTimeout, int piSoTimeout) {
		// Both timeouts are in milliseconds and apply to every request made through this session.
		RequestConfig loConfig = RequestConfig.custom().setConnectTimeout(piConnectTimeout)
				.setSocketTimeout(piSoTimeout).build();
		// 服务器只用http; 不加载https的类 (Android自带的旧版org.apache.http与之冲突)
		BasicHttpClientConnectionManager loManager = new BasicHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// Because only http is registered, an https URL fails when a request is run, not when the
		// session is built.
		moClient = HttpClientBuilder.create().setConnectionManager(loManager).setDefaultRequestConfig(loConfig).build();
	}

	public HttpResponse get(String psUrl) throws IOException, URISyntaxException {
		// new URI rejects a malformed address with URISyntaxException before any request is sent.
		return moClient.execute(new HttpGet(new URI(psUrl)));
	}

	public HttpResponse post(String psUrl, List<NameValuePair> plParams) throws IOException, URISyntaxException {
		HttpPost loPost = new HttpPost(new URI(psUrl));
		// A null list posts with no body; otherwise names and values are form-encoded as UTF-8.
		if (plParams != null) {
			loPost.setEntity(new UrlEncodedFormEntity(plParams, "UTF-8"));
		}
		return moClient.execute(loPost);
	}

	public static String readContent(HttpResponse poResponse) throws IOException {
		// UTF-8 is used only when the response declares no charset; a declared charset wins.
		return EntityUtils.toString(poResponse.getEntity(), "UTF-8");
	}
}
