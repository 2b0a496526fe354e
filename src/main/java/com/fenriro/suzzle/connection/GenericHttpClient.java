/*
 * Builds Apache HTTP clients that trust the certificate bundled in the app's assets. It uses them
 * to fetch a server response, undo gzip, read the body as text in the entity's charset and turn it
 * into an IServiceData via Unmarshaller. getData and getPostData each create a client per call,
 * shut its connection manager down in finally, and log and rethrow failures. getGzipData instead
 * uses a caller-supplied client, leaves it open and returns null on any error. A result appears
 * only for HTTP 200 with a body, and KeyStoreSocketFactory supplies the TLS sockets for the https
 * scheme.
 */
package com.fenriro.suzzle.connection;

import android.app.Activity;
import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.fenriro.suzzle.datastore.IServiceData;
import com.fenriro.suzzle.datastore.Unmarshaller;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class GenericHttpClient {
	private static String logTag = "GenericHttpClient";

    /**
     * Loads server.crt from assets as an X.509 certificate into a fresh in-memory key store. It
     * then wires a client whose https scheme on port 443 uses that store for trust, while http on
     * port 80 uses plain sockets. If any step throws, such as a missing asset or an unparsable
     * certificate, the exception is logged and a plain DefaultHttpClient is returned, so callers
     * always receive a client.
     */
    public static HttpClient createHttpClient(Context mContext) {
		HttpClient httpClient = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");			
			InputStream caInput = new BufferedInputStream(mContext.getAssets().open("server.crt"));
			Certificate ca;
			try {
			    ca = cf.generateCertificate(caInput);
			} finally {
			    // Closing in finally releases the asset stream even when certificate parsing
			    // fails.
			    caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with a null stream and password creates an empty store, which must happen
			// before setCertificateEntry can add to it.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			
			SSLSocketFactory sslSocketFactory = new KeyStoreSocketFactory(keyStore);
			sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER); 
						
			HttpParams params = new BasicHttpParams();
			
			// HTTP 1.1 and a UTF-8 content charset go into the same params object that both the
			// connection manager and the client receive.
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		
			// A thread-safe manager allows the client to be shared across threads; getData and
			// getPostData still shut it down after their single request.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
			
			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			Log.d(logTag, "Eccezione: creato client HTTP di default!", e);
		}
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;		
	}
	
	/**
	 * Returns null without any request when url is null; otherwise it trims the URL, asks for gzip
	 * and parses a 200 response. The client is never shut down here, so its lifecycle stays with
	 * the caller.
	 */
	public static IServiceData getGzipData(Context mContext, String url, Class<? extends IServiceData> servClass, HttpClient httpClient) {
		IServiceData result = null;
		if (url != null) {
			String URL = url.trim();
			final HttpGet getRequest = new HttpGet(URL);
			// SSLException is caught before IOException because it is a subclass of it; putting
			// IOException first would not compile.
			try {
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(getRequest);
				HttpResponse httpResponse = httpClient.execute(getRequest);
				if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
						InputStream input = AndroidHttpClient.getUngzippedContent(httpEntity);	
						BufferedReader reader = new BufferedReader(new InputStreamReader(input, getContentCharSet(httpEntity)));
						StringBuilder content = new StringBuilder();
						String line;			
						// readLine strips line breaks, so a body of the two lines a and b is
						// joined as ab before deserializing.
						while ((line = reader.readLine()) != null) {
							content.append(line);
						}
						result = deserializeFromString(content.toString(), servClass);
					}
				}
			} catch (SSLException e) {
				// SSL errors are silently ignored
			} catch (IOException e) {
				// Aborting releases the connection held by the failed request back to the
				// connection manager.
				getRequest.abort();
				Log.d(logTag, "Error for URL IO " + URL, e);
			} catch (IllegalStateException e) {
				getRequest.abort();
				Log.d(logTag, "Error for URL ILLEGAL " + URL, e);
			} catch (Exception e) {
				// Other failures, such as deserialization errors, are logged without aborting the
				// request, and the method still returns null.
				Log.d(logTag, "Error for URL OTHER" + URL, e);
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Unlike getGzipData, url must not be null because it is trimmed before the try. Every failure
	 * is rethrown after logging so the caller can report it.
	 */
	public static IServiceData getData(String url, Class<? extends IServiceData> servClass, Activity activity) throws Exception {
		IServiceData result = null;
		String URL = url.trim();
		final HttpGet getRequest = new HttpGet(URL);
		HttpClient httpClient = null;
		try {
			// A new client per call reloads the bundled certificate each time, and the finally
			// block shuts down its connection manager whether the request succeeded or threw.
			httpClient = GenericHttpClient.createHttpClient(activity);
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(getRequest);
			HttpResponse httpResponse = httpClient.execute(getRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					InputStream input = AndroidHttpClient.getUngzippedContent(httpEntity);	
					BufferedReader reader = new BufferedReader(new InputStreamReader(input, getContentCharSet(httpEntity)));
					StringBuilder content = new StringBuilder();
					String line;			
					while ((line = reader.readLine()) != null) {
						content.append(line);
					}
					result = deserializeFromString(content.toString(), servClass);
				}
			}
		} catch (IOException e) {
			getRequest.abort();
			Log.d(logTag, "Error for URL IO " + URL, e);
			throw e;
		} catch (IllegalStateException e) {
			getRequest.abort();
			Log.d(logTag, "Error for URL ILLEGAL " + URL, e);
			throw e;
		} catch (Exception e) {
			Log.d(logTag, "Error for URL OTHER" + URL, e);
			e.printStackTrace();
			throw e;
		} finally {
			// chiude le connessioni del client creato per questa richiesta
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	
	/**
	 * Follows the same flow as getData, but as a form POST: params are URL-encoded in UTF-8 into
	 * the body, and the URL is used untrimmed. Callers get null for a non-200 status or a missing
	 * entity, and an exception for network, encoding or parse failures.
	 */
	public static IServiceData getPostData(String url, List<NameValuePair> params, Class<? extends IServiceData> servClass, Context context) throws Exception {
		IServiceData result = null;
		String URL = url;
		HttpPost postRequest = new HttpPost(URL);
		Log.d(logTag, "getPostData() - url="+url);
		HttpClient httpClient = null;
		try {
			httpClient = GenericHttpClient.createHttpClient(context);
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(postRequest);
			// The entity is set inside the try, so an encoding failure also passes through the
			// logging catch and the finally shutdown.
			postRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(postRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					InputStream input = AndroidHttpClient.getUngzippedContent(httpEntity);	
					BufferedReader reader = new BufferedReader(new InputStreamReader(input, getContentCharSet(httpEntity)));
					StringBuilder content = new StringBuilder();
					String line;			
					while ((line = reader.readLine()) != null) {
						content.append(line);
					}
					result = deserializeFromString(content.toString(), servClass);
				}
			}			
		} catch (IOException e) {
			postRequest.abort();
			Log.d(logTag, "Error for URL IO " + URL, e);
			throw e;
		} catch (IllegalStateException e) {
			postRequest.abort();
			Log.d(logTag, "Error for URL ILLEGAL " + URL, e);
			throw e;
		} catch (Exception e) {
			Log.d(logTag, "Error for URL OTHER" + URL, e);
			e.printStackTrace();
			throw e;
		} finally {
			// chiude le connessioni del client creato per questa richiesta
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}
	
	/**
	 * Delegates to Unmarshaller, with servClass choosing the output type; callers cast the result
	 * back to that same class.
	 */
	public static IServiceData deserializeFromString(String value, Class<? extends IServiceData> servClass) throws Exception {
		return Unmarshaller.deserialize(value, servClass);
	}

	/**
	 * Returns the first charset parameter found in the entity's Content-Type; for example,
	 * text/html; charset=UTF-8 gives UTF-8. Without a Content-Type header or a charset parameter
	 * it returns HTTP.DEFAULT_CONTENT_CHARSET, and a null entity throws IllegalArgumentException.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {
	    if (entity == null) {
	        throw new IllegalArgumentException("HTTP entity may not be null");
	    }
	    String charset = HTTP.DEFAULT_CONTENT_CHARSET;
	    if (entity.getContentType() != null) {
	        HeaderElement values[] = entity.getContentType().getElements();
	        if (values.length > 0) {
	            for (HeaderElement v : values) {
		            NameValuePair param = v.getParameterByName("charset");
		            if (param != null) {
		                charset = param.getValue();
		                break;
		            }
	            }
	        }
	    }
	    return charset;
	}	
	
	/**
	 * SSL socket factory whose sockets come from its own TLS context. That context is initialized
	 * with trust managers built from the given key store and with no client key managers.
	 */
	static class KeyStoreSocketFactory extends SSLSocketFactory {
	    /**
	     * Field initializers run right after the super constructor returns, so the context exists
	     * before the constructor body calls init on it.
	     */
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    public KeyStoreSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	        super(truststore);

	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        tmf.init(truststore);
	        
	        TrustManager[] trustManagers = tmf.getTrustManagers();
	        
	        sslContext.init(null, trustManagers, null);
	    }

	    @Override
	    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    }

	    @Override
	    public Socket createSocket() throws IOException {
	        return sslContext.getSocketFactory().createSocket();
	    }
	}	
}
