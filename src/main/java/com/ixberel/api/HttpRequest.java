/*
 * Sends signed JSON requests to one base URL over HTTPS and turns each reply into a success or
 * failure callback. A subclass supplies onSuccess and onFailure, is built with a relative path, a
 * GET or POST choice, JSON parameters, optional files and a cookie flag, and is then run on a
 * thread. run builds the request with getRequest, executes it on the shared static client, parses
 * the body with getResponseAsJsonObject and dispatches on the reply's code field. The client, base
 * URL, client key and cookies are static, so every request in the process shares them, and the key
 * must be set before any request is built.
 */
package com.ixberel.api;

import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

abstract class HttpRequest implements Runnable  {
    public enum RESULT_TYPE {
    	JSONObject,
    	JSONArray,
    	INT,
    	BOOL,
    	DOUBLE,
    	STRING
    }
    
    /**
     * Used as the prefix of every request path and as the URL under which the WebView cookie store
     * keeps the session cookie. Changing it through setTestMode therefore also changes which
     * stored cookie is read and written.
     */
    private static String kBaseURL = "https://api.sample-studio.example";

    /**
     * Built once when the class loads. If certificate setup fails, createHttpClient returns null,
     * and the failure from execute in run is then reported as -999.
     */
    private static HttpClient 	_httpclient = createHttpClient();
    private static String 	  	_clientKey;
    
    private JSONObject 	_jsonParams;
    private JSONObject	_fileDic;
    private String 		_url;
    private boolean 	_post;
    private boolean 	_useCookie;
    
    /**
     * The file map goes from multipart part names to local file paths. When it is non-empty, a
     * POST is sent as multipart instead of a plain JSON body.
     */
    public HttpRequest(String url, boolean post, JSONObject JSONParams, JSONObject fileDic, boolean useCookie){
    	_url = url;
    	_post = post;
        _jsonParams = JSONParams;
        _fileDic = fileDic;
        _useCookie = useCookie;
    }
    
    /**
     * Leaves the file map null, so a POST always carries a plain JSON body.
     */
    public HttpRequest(String url, boolean post, JSONObject JSONParams, boolean useCookie){
    	_url = url;
    	_post = post;
        _jsonParams = JSONParams;
        _useCookie = useCookie;
    }
    
    /**
     * Sends the stored session cookie on every request.
     */
    public HttpRequest(String url, boolean post, JSONObject JSONParams){
    	_url = url;
    	_post = post;
        _jsonParams = JSONParams;
        _useCookie = true;
    }
    
    public static void setTestMode(String baseURL) {
        kBaseURL = baseURL;
    }
    
    public static void setClientKey(String key) {
        _clientKey = key;
    }

    public static String getSessionCookie() {
        return CookieManager.getInstance().getCookie(kBaseURL);
    }

    /**
     * The sync call pushes the new cookie from the WebView cookie store to its persistent storage.
     */
    public static void setSessionCookie(String cookie) {
    	CookieManager.getInstance().setCookie(kBaseURL, cookie);
		CookieSyncManager.getInstance().sync();
    }

    /**
     * Clears both cookie stores, the Apache client's store and the WebView one. Because both are
     * process-wide, a single request built with useCookie false also logs out every later request.
     */
    public static void clearCookie() {
    	((DefaultHttpClient)_httpclient).getCookieStore().clear();
    	
    	CookieManager.getInstance().removeAllCookie();
		CookieSyncManager.getInstance().sync();
    }
    public static String getRequestBaseUrl() {
        return kBaseURL;
    }
    
    /**
     * Receives the reply's result object, which is null when the reply has no object under
     * "result".
     */
    public abstract void onSuccess(JSONObject result);
    /**
     * Negative codes from -800 to -808 and -999 come from local failures and carry a null result.
     * Any other negative code is the server's own code, passed with its msg and result.
     */
    public abstract void onFailure(int code, String msg, JSONObject result);
    
    //-----------------------------------------------------------------------
    
    private static class MyTrustManager implements X509TrustManager {
        /**
         * Holds only the X509 managers produced from the pinned certificates, in the order the
         * factory returned them.
         */
        ArrayList<X509TrustManager> _trustManager;

        public MyTrustManager(Certificate... cert) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {
        	_trustManager = new ArrayList<X509TrustManager>();

        	KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        	// Loading with null initializes an empty in-memory store, so the pinned certificates
        	// passed in are the only trust anchors.
        	ks.load(null, null);
        	

        	for (int i=0; i < cert.length; i++) {
        		// Each certificate needs a distinct alias, so the loop index is appended, giving
        		// two certificates the aliases ending in 0 and 1.
        		ks.setCertificateEntry("__gd_cert_" + String.valueOf(i), cert[i]);
        	}
        	
        	TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        	tmf.init(ks);
        	TrustManager[] tms = tmf.getTrustManagers();

        	for(TrustManager tm: tms)
        	{
        		if (tm instanceof X509TrustManager) {
        			_trustManager.add((X509TrustManager) tm);
        		}
        	}
        }
        
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        	// Client checks go to the first manager only, and the call throws if the factory
        	// produced no X509 manager.
        	_trustManager.get(0).checkClientTrusted(chain, authType);
        }

        /**
         * A chain is accepted as soon as any manager accepts it. Each rejection is swallowed until
         * all of them have failed.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        	for(X509TrustManager tm: _trustManager)
        	{
        		try {
        			tm.checkServerTrusted(chain, authType);
        			return;
        		} catch (CertificateException e) {}
        	}
        	
        	throw new CertificateException("TrustManager failed certificate.");
        }

        /**
         * Merges the issuers of all managers into one array.
         */
        public X509Certificate[] getAcceptedIssuers() {
        	ArrayList<X509Certificate> ret = new ArrayList<X509Certificate>();
        	
            for (X509TrustManager tm: _trustManager) {
            	ret.addAll(Arrays.asList(tm.getAcceptedIssuers()));
            }

            return ret.toArray(new X509Certificate[ret.size()]);
        }
      }
    
    private static class MySSLSocketFactory extends SSLSocketFactory {
      SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(Certificate... cert) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException, CertificateException, IOException {
    	// The parent is given no keystores. Both createSocket overrides below route through this
    	// class's own SSL context, so every handshake is checked by MyTrustManager.
    	super(null, null, null, null, null, null);

    	TrustManager tm = new MyTrustManager(cert);

    	// No key managers are given, so no client certificate is offered, and the platform's
    	// default random source is used.
    	sslContext.init(null, new TrustManager[] {tm}, null);
      }
    
      /**
       * Used when an existing plain socket is wrapped in TLS, as with tunnelled connections.
       */
      @Override
      public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
    	  return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
      }

      @Override
      public Socket createSocket() throws IOException {
    	  return sslContext.getSocketFactory().createSocket();
      }
    } 
    
    private static Certificate createCertificate(String encCertData) throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
    	// The string is Base64-decoded and handed to Utility.decryptData with the DESede algorithm
    	// name. The text that comes back is parsed as an X.509 certificate.
    	String certData = Utility.decryptData(Base64.decode(encCertData, Base64.DEFAULT), "DESede");

        // getBytes uses the platform default charset to turn the decrypted text back into bytes
        // for the parser.
        InputStream stream = new ByteArrayInputStream(certData.getBytes());
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        Certificate ret = certFactory.generateCertificate(stream);
        return ret;
    }
    
    private static HttpClient createHttpClient(){
    	HttpParams params = new BasicHttpParams();
        // Sets a 10-second limit on connecting and another on waiting for data. A stalled read
        // surfaces as SocketTimeoutException, which run reports as -808.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        SchemeRegistry registry = new SchemeRegistry();

        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // This default https scheme stays registered only until the pinned scheme below replaces
        // it under the same name.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        try {
        	Certificate entrust = createCertificate("X6C23cpwGWrIcA1eDVcsx6/MxV+42FzLmfDHZoKh8acpIySQG7+d203eVbK77hT1103p3GdSMA9BkoDB1rJXJNdivztslK4g5V+puiGFIHp+TnHQi+QCjXxHwqd5Ekn+IW6zwXgS8ITb9s/fJlgEtIqgK+WbeqXfVyzMKH4gS1SjNzrVTQjWVjtHUGBZBtZM+LOAOgYKWj1SBiJTEP7GWnu9LZD8eH/4Duc20UzUilYqfIxhvw9vRUzBsncuBy0h/CBrHqVZqddOOM7seroKkzIvwyjnDYC6lmWcSEaxMICHwX5d9Kwm51TC+gOICw2HHRr0+dflBfHu3KTYiyJqHNGEReQsDRll+h+Pc9/TB/emH3nheMdxjlPIVXL1Qx8iKOOyDfuRp43ASBeeCmL6fVP7avXvnzGg1YuKB136cbq0C1f54cdjOJRVOs4ei4GUj8QMLK+yCin+aPEGkJ+VOu4dkceJf4CIRU0ft2VC7Cd802Et6VaKTSrH2fWnfZjxBRwyG9ppyuhkAw2lzhymrYD/K/Pkv9LTF9X6JAGA+HWXTjcdMVeRnF1rUzBn2taK5+t1SXER8DwLr5QX2PknF7LTwfqeChLe7fkT2JB144JAxV4fc1hZRd+O2N9332ypWp+UjFS0OJbUiuUtScLjL1zm7XL7h33q3L+TzMuNltJqbSVEpLGEuAPdMAlFsTZh33LB7/FHlm9sZT+DUre40hvOO7EKIGO88FUG3iFNgcW4Z4ppHI8GQd5+lr5ZtQU9p4RsVWV3+O1ufTPXkVDkbPq7D/XAulk/cwU55Ess+6uD1+ISrxZmJ9JhtwTkxM5xG4LFdC1cLagpjANFA45F947LorAbDeSCs4kQmtPQpiXdN+6za0I6vUO66rrpIzpZlqCSvISwQXpMF2T+Zdhs4SrPz2GZiddGPXf3XjO+V73cVJPLVU2yja046BfHAhzhnwQqRgGVmyRvyLEln8oU70tPm9M5k0EeZntQxLcTEgerLdrv3ebRcJuWa6bCoEZFXEcqoJs22GgDpcKSQPHEKWmFZ69iV13uSNZPqv0UNQXpREqPalT5GU2jvHRhXAPYLtiC1vgtf9JJgKTbtyKlV18MRxXpnbYueUxVtqMx3nVC52VNNYy7wE2jvHRhXAPYLtiC1vgtf9JpmfzcCk1YL6yPkO2lfBpPpd4T7PJkovx4DStxOqWa9cf6HXuoHjPUIW6zwXgS8ITb9s/fJlgEtIqgK+WbeqXf76R8xjgZuCHGzuxwGKAfY5Qk4bTMTqyZTjJYdJGdRuSZo1mr9GpLfHu9LZD8eH/4Duc20UzUilYqfIxhvw9vRVdf0FfDuJudm1c6XILGDohkN1BvzrA08tVy8QVSWgB/a+Vs6o/AKs51VtMhiwTZNQkmdw3y6mIJzwuFa6oL3KAyvBf8oi71EwJ2oKfs7/acyBQ7lQVtHc0unT/VADd+wng9hQJQR65TIrGbcgEfO9+MEqg4f0rPJoeD/KrZF4gsf5IMUsPWMneKX4Awt6EBQ2ixjnKu3tk4mmee8U46xUpN1a37hLa2naRDAcmpfsJTR4w9HntEMwcwSkfHYcYNZyDcENBw+6HSQmPQz7f5HyvO1z0BDI9B7OQIfZKphqJzWtgNbkkexXMV/rVPV7OjHT5lev3JSP/DFJ4wqCKof3KDJwADx8PSVCL3kwk9/O5ChrNZSe6HhtzstAyf8MqOTKe/XkgwF4S00jYRsOkYUSCRrqLLCB/s2klL7LsFKwvR1M8A4EGxqwW5xbHDo9sxl/yCOlTcL7A1m9hgsfUtobV2r7DU7Cm0ZyI2E80YNjWfGHYN5uMwsIaOlNpqWBRra28OPdXjVyNNvfAKdPa6mb7I2rOvE9QmCMR4uD9GcoVGEGQNKqpCnZ1W1MEJ582Aqzw4+PGljvEOC4HY9OZWc+5hy5H9ZXtr0A==");
        	// Registering "https" again replaces the default entry, so every HTTPS connection is
        	// checked against the pinned certificate alone.
        	registry.register(new Scheme("https", new MySSLSocketFactory(entrust), 443));
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure here makes the shared client null.
			return null;
		}
        
        // The thread-safe manager lets several request threads share this one static client.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(ccm, params);
    }
    
    private HttpUriRequest getRequest() throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
    	HttpUriRequest ret;
    	// Stays empty for a GET and for a POST without parameters, so a GET signs only its path.
    	String json = "";
    	
        if (_post) {
        	HttpPost post = new HttpPost(kBaseURL + _url);
        	if (_jsonParams != null)
                json = _jsonParams.toString();
            
        	HttpEntity entity;
        	
            // Each file key becomes its own part, and the JSON text goes in a part named "json".
            // No content-type header is set by hand here, so the multipart entity supplies its
            // boundary type.
            if(_fileDic != null && _fileDic.length() > 0){
            	MultipartEntity mpEntity = new MultipartEntity();
            	entity = mpEntity;
            	
            	Iterator<String> iterator = _fileDic.keys();
            	while(iterator.hasNext()){
            		String key = iterator.next();
            		// A key with no value yields an empty path. Every file is labelled image/jpeg
            		// whatever its actual content.
            		String path = _fileDic.optString(key, "");
            		File file = new File(path);
            		mpEntity.addPart(key, new FileBody(file, "image/jpeg"));
            	}
            	
            	mpEntity.addPart("json", new StringBody(json, "application/json", Charset.defaultCharset()));
            }
            else{
            	// The JSON is sent as the raw UTF-8 body.
            	entity = new StringEntity(json, "UTF-8"); 
            	post.addHeader("content-type", "application/json");
            }
            
        	post.setEntity(entity);
            ret = post;
            
            
        } else {
        	ret = new HttpGet(kBaseURL + _url);
        }
        

        {
            // make hmac-md5 string
        	SecretKeySpec pHMAC;
            // The key is read from the static client key on every call. A key the Mac rejects
            // raises InvalidKeyException, which run reports as -805.
            pHMAC = new SecretKeySpec(Utility.stringToByteArray(_clientKey), "HmacMD5");
            
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(pHMAC);
            // Signs the relative path followed by the JSON text. For a POST to "/a" with body
            // {"x":1}, the signed text is "/a{"x":1}", and the base URL is left out.
            byte[] pDigest = mac.doFinal(Utility.stringToByteArray(_url + json));
            
            StringBuffer digestHex = new StringBuffer();
            // Each byte is masked to 0–255 and written as two lowercase hex digits. A byte of 10
            // gives "a", padded to "0a". The 16-byte MD5 MAC therefore becomes 32 characters.
            for (int i = 0; i < pDigest.length; i++) {
            	int x = pDigest[i] & 0xff;
                String s = Integer.toHexString(x);
                if (s.length() == 1) {
                    digestHex.append('0');
                }
                digestHex.append(s);
            }
            
            ret.setHeader("HMAC-MD5", digestHex.toString());
            
        }
        
        // Without cookies, both stores are wiped before sending, so no earlier session travels
        // with this request.
        if (!_useCookie)
        {
        	clearCookie();
        }
        else {
            // 영구적으로 cookie 저장하기, for session cookie
			CookieSyncManager.getInstance().sync();
	        // The stored cookie string is copied into the header by hand, with attribute text
	        // appended, instead of relying on the client's own cookie store.
	        String cookie = CookieManager.getInstance().getCookie(kBaseURL);
			ret.setHeader("Cookie",  cookie + "; HttpOnly; Path=/");
        }
		
        return ret;
    }
    
    /**
     * Saves the first non-empty Set-Cookie header as the session cookie, then parses the whole
     * body as one JSON object.
     */
    private JSONObject getResponseAsJsonObject(HttpResponse response) throws IllegalStateException, IOException, JSONException {
    	String cookie = "";
        
        // Each header's elements are joined with no separator. The break below means only the
        // first header that yields text is saved, and any later Set-Cookie headers are ignored.
        Header[] headers = response.getHeaders("Set-Cookie");
        for (Header header : headers) {
            cookie = "";
            HeaderElement[] elements = header.getElements();
            for (HeaderElement element : elements) {
                cookie += element.toString();
            }
            if (!cookie.equals("")) {
                setSessionCookie(cookie);
                // When Pati.getInstance() returns an instance, the same cookie string is also
                // passed to its saveSessionCookie.
                if (Pati.getInstance()!=null) {
                    Pati.getInstance().saveSessionCookie(cookie);
                }
                
                break;
            }
        }

        // The reader uses the platform default charset. A line break is put back after each line
        // so the text reaches the JSON parser unchanged apart from line endings.
        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
        	builder.append(line + "\n");
        }
        
        // A body that is not a JSON object throws JSONException, which run reports as -800.
        return new JSONObject(builder.toString());
    }
    
    /**
     * Runs on whatever thread executes it, and calls exactly one callback on that thread.
     */
    @Override
    public void run() {
        JSONObject responseObject = null;
        int code;
        
        try {
	        HttpResponse response = _httpclient.execute(getRequest());
	        if (response == null) {
	            throw new HttpRequestFailException("http response is null");
	        }
	        int responseCode = response.getStatusLine().getStatusCode();
	        
	        if (responseCode != HttpStatus.SC_OK) {
	            // The body of a non-200 reply is consumed before throwing so the pooled connection
	            // is released for reuse.
	            if (response.getEntity() != null) response.getEntity().consumeContent();
	            throw new HttpRequestFailException("http status code error : " + String.valueOf(responseCode));
	            
	        }
	        
	        
            responseObject = getResponseAsJsonObject(response);            
            // A reply without an integer "code" field also ends as -800.
            code = responseObject.getInt("code");
            
        }
        catch (JSONException e) {
        	onFailure(-800, e.getMessage(), null);
        	return;
        }
        catch (SocketTimeoutException e) {
        	onFailure(-808, "socket timeout", null);
            return;
        }
        catch (IOException e) {
        	String msg = e.getMessage();
        	// TLS rejections are told apart only by the word "certificate" in the exception
        	// message. They get -807, and all other I/O errors get -801.
        	if (msg != null && msg.contains("certificate"))
        	{
        		onFailure(-807, msg, null);
        	}
        	else
        	{
        		onFailure(-801, msg, null);
        	}
        	
        	return;
        }
        catch (IllegalStateException e) {
        	onFailure(-802, e.getMessage(), null);
        	return;
        }
        catch (HttpRequestFailException e) {
        	onFailure(-804, e.getMessage(), null);
        	return;
        }
        catch (InvalidKeyException e) {
        	onFailure(-805, e.getMessage(), null);
        	return;
        }
        catch (NoSuchAlgorithmException e) {
        	onFailure(-806, e.getMessage(), null);
        	return;
        }
        catch (Exception e) {
        	onFailure(-999, e.getMessage(), null);
        	return;
        }
        
    	// Success is decided by the server's code field rather than the HTTP status: a negative
    	// code fails, and zero or positive succeeds.
    	if (code < 0) {
    		onFailure(code, responseObject.optString("msg"), responseObject.optJSONObject("result"));
    	}
    	else{
    		onSuccess(responseObject.optJSONObject("result"));
    	}
    }
}
