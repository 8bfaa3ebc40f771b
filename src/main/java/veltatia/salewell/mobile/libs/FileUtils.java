/*
 * Creates, writes, reads and deletes files under the external storage root, which is captured once
 * in SDPATH when the object is built. Each method prefixes its name argument with that root.
 * write2SDFromInput creates the directory and file only after the first non-empty read, so an
 * empty stream leaves no file and returns null.
 */
package veltatia.salewell.mobile.libs;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 文件操作类
 * 
 */
public class FileUtils {
	private String SDPATH;
	/**
	 * Buffer size in bytes for write2SDFromInput.
	 */
	private int FILESIZE = 4096;
	
	public String getSDPATH() {
		return SDPATH;
	}

	public FileUtils() {
		// 得到当前外部存储设备的目录
		SDPATH = Environment.getExternalStorageDirectory() + "/";
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public File createSDFile(String fileName) throws IOException {
		File file = new File(SDPATH + fileName);
		// If the file already exists, createNewFile returns false and the existing file is
		// returned unchanged; a missing parent directory throws IOException.
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建目录
	 * 
	 * @param dirName
	 */
	public File createSDDir(String dirName) {
		File dir = new File(SDPATH + dirName);
		dir.mkdirs();
		return dir;
	}

	/**
	 * 判断SD卡上的文件是否存在
	 */
	public boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

	/**
	 * 将一个InputStream里面的数据写入到SD卡中
	 */
	public File write2SDFromInput(String path, String fileName,InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			byte[] buffer = new byte[FILESIZE];
			while (true) {
				int temp = input.read(buffer);
				// A read of 0 or -1 ends the loop.
				if (temp <= 0)break;
				if(file==null){
					createSDDir(path);
					// path and fileName are joined with no separator, so path must end with "/"
					// for the file to land inside the new directory.
					file =  createSDFile(path + fileName);
					output = new FileOutputStream(file);
				}
				output.write(buffer, 0, temp);
			}
			if(output!=null)output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// On any error the partly written file is deleted and null is returned.
			if(file!=null)file.delete();
			file = null;
		} finally {
			try {
				if(output!=null)output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	public String readFile(String filename){
		File f;
		String s=null;
		if(isFileExist(filename)){
			f=new File(SDPATH+filename);
			try{
				InputStream in=new BufferedInputStream(new FileInputStream(f));
				BufferedReader br=new BufferedReader(new InputStreamReader(in,"utf-8"));
				String tmp;
				StringBuffer sb=new StringBuffer();
				while((tmp=br.readLine())!=null){
					// readLine drops line terminators, so lines are joined with no separator:
					// "a\nb" reads back as "ab".
					sb.append(tmp);
				}
			  br.close();
			  in.close();
			  s=sb.toString();
			}catch(FileNotFoundException fex){
				fex.printStackTrace();
				return null;
			}catch(UnsupportedEncodingException uex){
				uex.printStackTrace();
				return null;
			}catch(IOException ioex){
				ioex.printStackTrace();
				return null;
			}
		}
		// Null when the file is missing or reading failed.
		return s;
	}
	
	public Boolean delete(String fileName){
		if(isFileExist(fileName)){
			File file = new File(SDPATH + fileName);
			// False when the file is missing or cannot be deleted.
			return file.delete();
		}
		return false;
	}
	
}
