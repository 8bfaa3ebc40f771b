/*
 * Fetches URL content over HttpURLConnection, either as a single string or saved to a file through
 * FileUtils. The url field is overwritten by each call and holds the last URL requested.
 */
package veltatia.salewell.mobile.libs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP 查询数据下载
 * */
public class HttpDownLoader {
	private URL url = null;

	/**
	 * 根据URL请求查询的数据
	 * 
	 * @return 数据字符串; 请求失败时返回null
	 */
	public String download(String urlStr) {
		// Lines are appended without terminators. Any exception, including an error status raised
		// by getInputStream, yields null rather than partial text.
		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));

			String temp;
			while ((temp = buffer.readLine()) != null) {
				sb.append(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * 下载文件
	 * 
	 * @return 1已存在; 0成功; -1失败
	 */
	public int downFile(String urlStr, String path, String fileName) {
		InputStream inputStream = null;
		try {

			FileUtils fileUtils = new FileUtils();
			// Existence is checked on path and fileName concatenated as-is, so path needs its
			// trailing separator. An existing file returns 1 without any request.
			if (fileUtils.isFileExist(path + fileName)) {
				return 1;
			} else {
				inputStream = getInputStreamFromURL(urlStr);
				File resultFile = fileUtils.write2SDFromInput(path, fileName,inputStream);
				if (resultFile == null) {
					return -1;
				}
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// instanceof is false for null, so only a stream that was actually opened gets
				// closed.
				if (inputStream instanceof InputStream) {
					inputStream.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
		return -1;
	}

	public InputStream getInputStreamFromURL(String urlStr) {
		HttpURLConnection urlConn;
		InputStream inputStream = null;
		try {
			url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			// Returns null if the URL is malformed or the request fails. The caller owns and must
			// close the returned stream, and the connection is not disconnected here.
			inputStream = urlConn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inputStream;
	}
}
