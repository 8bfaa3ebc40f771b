/*
 * Sends HTTP GET and form POST requests in two ways and returns the response body as text: through
 * HttpURLConnection (the urlConnect methods) and through a new Apache DefaultHttpClient for each
 * call (the httpClient methods). Each public overload fills in 60000 ms defaults and delegates to
 * one private worker. The worker copies the shared template array and reports the outcome in it:
 * index 0 is "1" on success or "0" on failure, and index 1 holds the body or an error message.
 * Most failures are caught and printed rather than thrown. Timeout order differs: urlConnect
 * overloads take read then connect time, httpClient overloads take connect then socket time.
 */
package veltatia.salewell.mobile.libs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpConnect {
	
	/**
	 * Template meaning success with an empty body. Every worker clones it first, so the shared
	 * static array is never written and concurrent calls never see each other's results.
	 */
	private static final String[] mResult = new String[]{"1", ""};
	
	/**
	 *  <pre>功能描述：url Get请求</pre>
	 * */
	public static String[] urlConnectGet(String pUrl) {
		return connectGet(pUrl, 60000, 60000);
	}
	
	public static String[] urlConnectGet(String pUrl, int pReadTime) {
		return connectGet(pUrl, pReadTime, 60000);
	}
	
	public static String[] urlConnectGet(String pUrl, int pReadTime, int pConnTime) {
		return connectGet(pUrl, pReadTime, pConnTime);
	}
	
	/**
	 * <pre>功能描述：处理url Get请求</pre>
	 * */
	private static String[] connectGet(String pUrl,
			int pReadTime,
			int pConnTime) {
		String[] result = mResult.clone();
		try {
			URL url = new URL(pUrl);
			try {
				final HttpURLConnection urlConn = ((HttpURLConnection) url.openConnection());
				
				urlConn.setReadTimeout(pReadTime);
				urlConn.setConnectTimeout(pConnTime);
				
				urlConn.setDoInput(true);
				urlConn.setUseCaches(false);
				try {

				urlConn.connect();
	
				// No charset is given, so the body is decoded with the platform default, unlike
				// the POST path, which forces UTF-8. A status of 400 or more makes getInputStream
				// throw IOException, so a 404 ends up as a "0" result.
				final  InputStreamReader in = new InputStreamReader(urlConn.getInputStream());
				final BufferedReader buffer = new BufferedReader(in);
				
				String inputLine = null;
				String resultData = "";
	
				// readLine strips line terminators, so a multi-line body comes back joined: "a\nb"
				// becomes "ab".
				while (((inputLine = buffer.readLine()) != null)) {
					resultData += inputLine;
				}
	
				result[1]=resultData;
				
				in.close();
				buffer.close();
				} finally {
					// Runs whether reading succeeded or threw, releasing the connection before any
					// IOException reaches the catch below.
					urlConn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Rewraps any I/O failure (connect, timeout, read, error status) as
				// MalformedURLException, so the one outer catch turns bad URLs and network errors
				// alike into {"0", message}.
				throw new MalformedURLException(e.getMessage());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result[0] = "0";
			result[1] = e.getMessage();
		}
		return result;
	}
	
	/**
	 *  <pre>功能描述：url Post请求</pre>
	 * */
	public static String[] urlConnectPost(String pUrl,
			String pContent) {
		return connectPost(pUrl, pContent, 60000, 60000);
	}
	
	public static String[] urlConnectPost(String pUrl,
			String pContent,
			int pReadTime) {
		return connectPost(pUrl, pContent, pReadTime, 60000);
	}
	
	public static String[] urlConnectPost(String pUrl,
			String pContent,
			int pReadTime,
			int pConnTime) {
		return connectPost(pUrl, pContent, pReadTime, pConnTime);
	}

	/**
	 *  <pre>功能描述：处理url Post请求</pre>
	 * */
	private static String[] connectPost(String pUrl,
			String pContent,
			int pReadTime,
			int pConnTime) {
		String[] result = mResult.clone();
		try {
			URL url = new URL(pUrl);
			try {
				final HttpURLConnection urlConn = ((HttpURLConnection) url.openConnection());
				
				urlConn.setReadTimeout(pReadTime);
				urlConn.setConnectTimeout(pConnTime);
				
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setRequestMethod("POST");
	
				urlConn.setUseCaches(false);
				urlConn.setInstanceFollowRedirects(true);
				// Declares pContent as a form body, so callers pass an already encoded string such
				// as "a=1&b=2".
				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try {
	
				urlConn.connect();
				
				final  DataOutputStream out = new DataOutputStream(urlConn.getOutputStream());
				// writeBytes sends only the low byte of each char, so pContent must be ASCII, with
				// any other characters percent-encoded beforehand.
				out.writeBytes(pContent);
				out.flush();
				out.close();
	
				// Unlike the GET path, the response is decoded as UTF-8.
				final InputStreamReader in = new InputStreamReader(urlConn.getInputStream(),"utf-8");
				final BufferedReader buffer = new BufferedReader(in);
				
				String inputLine = null;
				String resultData = "";
	
				while (((inputLine = buffer.readLine()) != null)) {
					resultData += inputLine;
				}
				
				result[1]=resultData;
				
				in.close();
				buffer.close();
				} finally {
					urlConn.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Same rewrapping as in connectGet: network failures become a {"0", message}
				// result through the outer catch.
				throw new MalformedURLException(e.getMessage());
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			result[0] = "0";
			result[1] = e.getMessage();
		}
		return result;
	}
	
	/**
	 *  <pre>功能描述：httpClient配置</pre>
	 * */
	private static HttpClient getHttpClient(int pConnTime, int pSoTime) {
		// Builds a separate client for each call, with both timeouts in milliseconds; nothing is
		// pooled, so each request opens its own connection.
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, pConnTime);
		HttpConnectionParams.setSoTimeout(httpParams, pSoTime);
		HttpClient client = new DefaultHttpClient(httpParams);
		return client;
	}
	
	/**
	 *  <pre>功能描述：httpClient Get请求</pre>
	 * */
	public static String[] httpClientGet(String pUrl) {
		return clientGet(pUrl, 60000, 60000);
	}
	
	public static String[] httpClientGet(String pUrl, int pConnTime) {
		return clientGet(pUrl, pConnTime, 60000);
	}
	
	/**
	 * Here the order is connect timeout, then socket (read) timeout.
	 */
	public static String[] httpClientGet(String pUrl, int pConnTime, int pSoTime) {
		return clientGet(pUrl, pConnTime, pSoTime);
	}


	/**
	 *  <pre>功能描述：处理httpClient Get请求</pre>
	 * */
	private static String[] clientGet(String pUrl, int pConnTime, int pSoTime) {
		String[] result = mResult.clone();
		try {
			// HttpGet rejects a malformed URL with IllegalArgumentException, which the last catch
			// turns into a "0" result.
			HttpGet httpRequest = new HttpGet(pUrl);// 创建HttpGet对象
			HttpClient httpclient = getHttpClient(pConnTime, pSoTime);
			try {
			HttpResponse httpResponse = httpclient.execute(httpRequest);// 发送GET请求并使用HttpResponse
																		// 对象获取服务器的响应
			// 判断请求是否成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 获取返回的数据
				result[1] = EntityUtils.toString(httpResponse.getEntity());
			} else {
				// Any status other than 200, including redirects and 204, counts as failure with a
				// fixed message, and the body is discarded.
				result[0] = "0";
				result[1] = "请求失败";
			}
			} finally {
				// Shutting down the connection manager closes the per-call client after either
				// outcome; the catches below run afterwards.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
			System.out.println("clientGet->ClientProtocolException");
			result[0] = "0";
			result[1] = cpe.getMessage();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			System.out.println("clientGet->IOException");
			result[0] = "0";
			result[1] = ioe.getMessage();
		} catch (ParseException pe) {
			pe.printStackTrace();
			System.out.println("clientGet->ParseException");
			result[0] = "0";
			result[1] = pe.getMessage();
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			System.out.println("clientGet->IllegalArgumentException");
			result[0] = "0";
			result[1] = iae.getMessage();
		}
		return result;
	}
	
	/**
	 *  <pre>功能描述：httpClient Post请求</pre>
	 * */
	public static String[] httpClientPost(String pUrl, List<NameValuePair> pContent) {
		return clientPost(pUrl, pContent, 60000, 60000);
	}
	
	public static String[] httpClientPost(String pUrl, List<NameValuePair> pContent, int pConnTime) {
		return clientPost(pUrl, pContent, pConnTime, 60000);
	}
	
	public static String[] httpClientPost(String pUrl, List<NameValuePair> pContent, int pConnTime, int pSoTime) {
		return clientPost(pUrl, pContent, pConnTime, pSoTime);
	}
	
	/**
	 *  <pre>功能描述：处理httpClient Post请求</pre>
	 * */
	private static String[] clientPost(String pUrl, List<NameValuePair> pContent, int pConnTime, int pSoTime) {
		String[] result = mResult.clone();
		// Built outside the try, so an invalid URL's IllegalArgumentException escapes to the
		// caller instead of becoming a "0" result.
		HttpPost httpRequest = new HttpPost(pUrl);
		try {
			//添加请求参数到请求对象
			HttpEntity httpentity = new UrlEncodedFormEntity(pContent,"utf-8");
			// Each pair is encoded as UTF-8 form data, e.g. [("a","1"),("b","x y")] becomes
			// "a=1&b=x+y". The UnsupportedEncodingException constructor path only fires for an
			// unknown charset.
			httpRequest.setEntity(httpentity);
			HttpClient httpclient = getHttpClient(pConnTime, pSoTime);
            //发送请求并等待响应
            try {
				HttpResponse httpResponse = httpclient.execute(httpRequest);//发送POST请求
				//若状态码为200 ok
				if(httpResponse.getStatusLine().getStatusCode()==200)
				{
					//读返回数据
		            result[1] =  EntityUtils.toString(httpResponse.getEntity());
				}
				else
				{
					result[0] = "0";
					result[1] = "请求失败";
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Protocol and I/O failures are rewrapped as UnsupportedEncodingException so the
				// outer catch records them as {"0", message}. A ParseException from reading the
				// body is not caught and reaches the caller.
				throw new UnsupportedEncodingException(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				throw new UnsupportedEncodingException(e.getMessage());
			} 
			finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			result[0] = "0";
			result[1] = e.getMessage();
		}
		return result;
	}
}
