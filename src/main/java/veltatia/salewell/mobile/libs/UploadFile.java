/*
 * Sends one file from external storage as a single multipart/form-data POST and returns the reply
 * body. The constructor fixes the storage root and the file's path under it. uploadFile2 writes
 * the body by hand, in order: opening boundary, part headers, blank line, raw file bytes, closing
 * boundary. isFileExist checks any path under the same root.
 */
package veltatia.salewell.mobile.libs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import veltatia.salewell.mobile.inc.Ini;

/**
 * 文件上传
 * The file is sent as multipart/form-data in one part named "file".
 */
public class UploadFile {
	private String SDPATH;
	private String mFileName;
	
	/**
	 * @param fileName  相对SD卡根目录的文件路径
	 */
	public UploadFile(String fileName) {
		SDPATH = Environment.getExternalStorageDirectory() + "/";
		mFileName = fileName;
	}
	
	/**
	 * 判断SD卡上的文件是否存在
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}
	
	/**
	 * 上传文件
	 * @param urlStr  上传地址, 参数在url中
	 * @return 服务器返回的数据, 失败返回""
	 */
	public String uploadFile2(String urlStr) {
		// The boundary goes into the Content-Type header as is and into the body after two dashes;
		// the last one also ends with two dashes.
		String boundary = "----UploadFile" + System.currentTimeMillis();
		String end = "\r\n";
		File file = new File(SDPATH + mFileName);
		StringBuffer sb = new StringBuffer();
		HttpURLConnection urlConn = null;
		DataOutputStream out = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(urlStr);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setReadTimeout(Ini._HTTP_READ_TIMEOUT);
			urlConn.setConnectTimeout(Ini._HTTP_CONNECT_TIMEOUT);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Charset", "utf-8");
			urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			out = new DataOutputStream(urlConn.getOutputStream());
			out.writeBytes("--" + boundary + end);
			// Written as UTF-8 bytes because writeBytes keeps only the low byte of each char,
			// which would garble a non-ASCII file name.
			out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + end)
					.getBytes("utf-8"));
			out.writeBytes("Content-Type: application/octet-stream" + end + end);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			// The CRLF before the closing boundary belongs to the delimiter, not to the file data.
			out.writeBytes(end + "--" + boundary + "--" + end);
			out.flush();
			out.close();
			
			reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "utf-8"));
			String temp;
			// Lines are joined without their line breaks.
			while ((temp = reader.readLine()) != null) {
				sb.append(temp);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed upload returns nothing, even when part of a reply was read.
			return "";
		} finally {
			// Runs on both paths and disconnects last, after the streams are closed.
			closeQuietly(out);
			closeQuietly(reader);
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		return sb.toString();
	}

	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
