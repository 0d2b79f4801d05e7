/*
 * Sends JSON-RPC request bodies to a Kodi server by HTTP POST to baseUrl plus /jsonrpc, adding
 * Basic authentication when a username is set. invoke runs each request on a lazily created
 * single-thread executor. Void requests are queued and return null at once, while other requests
 * wait up to 15 seconds for postJsonRpc. postJsonRpc converts the reply to the requested type.
 * shutdown stops the executor, and a later invoke creates a new one.
 */
package com.eldenex.java.rpc;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRpcClient extends ServerClient {

	private static final Logger LOG = LoggerFactory.getLogger(JsonRpcClient.class);
	
	private ExecutorService executor;
	
	// Kodi Username may be blank
	public JsonRpcClient(String host, int httpPort, String username, String password) {
		super(host, httpPort, username, password); 
	}

	/**
	 * Returns null on any exception, on a 200 reply when resultType is neither String nor Integer,
	 * and on a non-200 reply unless resultType is String; args is not read.
	 */
	private <T> T postJsonRpc(final Class<T> resultType, final String requestBody, final Integer... args) {
		
		HttpURLConnection urlConnection = null;
		T result = null;

		try {
			URL url = new URL(baseUrl + "/jsonrpc");
			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setDoOutput(true);

			// With an empty or null username no Authorization header is sent at all.
			if (StringUtils.isNotEmpty(getUsername())) {
				urlConnection.setRequestProperty("Authorization",
						"Basic " + getEncodedCredentials());
			}

			urlConnection.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			urlConnection.setRequestProperty("Accept", "application/json");

			urlConnection.setRequestMethod("POST");
			// Each of connect and read may take 4 s, which stays within the 15 s that invoke
			// waits.
			urlConnection.setConnectTimeout(4000);
			urlConnection.setReadTimeout(4000);

			urlConnection.connect();

			// Write UTF-8 JSON data
			try (Writer writer = new OutputStreamWriter(urlConnection.getOutputStream(),
							Charsets.UTF_8)) {
				writer.write(requestBody);
			}

			// The writer is closed above, which completes the request body before the status is
			// read.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The reply is always read, whatever the result type
				String response = CharStreams.toString(
						new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
				if (String.class.equals(resultType)) {
					result = (T) response;
				} else if (Integer.class.equals(resultType)) {
					// This is the reply's Content-Length header rather than a parsed value, and it
					// is -1 when the header is absent.
					result = (T) Integer.valueOf(urlConnection.getContentLength()); 
				} // other types yield null
			} else {
				if (String.class.equals(resultType)) {
					// For example, a 401 reply yields the string "RC401" instead of null.
					result = (T)("RC" + urlConnection.getResponseCode());
					LOG.debug(String.format("Host forbidden. RC %s", urlConnection.getResponseCode()));
				}
			}
		} catch (Exception ex) {
			LOG.warn("Connection failed", ex);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return result;
	}

	// Runs the request on the executor; Void requests do not wait for the reply
	@Override
	protected <T> T invoke(final Class<T> resultType, final String requestBody, final Integer... args) {

		T result = null;
		
		// Recreating the executor here lets invoke keep working after shutdown.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
		}
		
		// The result stays null, and any failure is only logged inside postJsonRpc.
		if (Void.class.equals(resultType)) {
			executor.execute(new Runnable() {

				@Override
				public void run() {
					postJsonRpc(resultType, requestBody, args);
				}
			});
		} else {
			// Using Future puts the timeout on this side
			try {
				// On a timeout, interruption or task failure the stack trace is printed and null
				// is returned. A timed-out request is not cancelled and keeps running on the
				// executor.
				result = executor.submit(new Callable<T>() {

					@Override
					public T call() {
						return postJsonRpc(resultType, requestBody, args);
					}
				}).get(15000, TimeUnit.MILLISECONDS);	
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag that get cleared, so callers can still see it.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	@Override
	public String getType() {
		return "Kodi";
	}

	@Override
	public void shutdown() {
		if (executor != null && !executor.isShutdown()) {
			// Interrupts the running request and drops queued Void requests. Clearing the field
			// makes the next invoke start a fresh executor.
			executor.shutdownNow();
			executor = null;
		}
	}
}
