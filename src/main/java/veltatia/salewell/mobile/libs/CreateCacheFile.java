/*
 * Keeps a text file, named by the caller, in a fixed folder on external storage, and writes or
 * appends strings to it. execute creates the file and writes the data as one line only when the
 * file is missing or holds nothing but whitespace; a non-blank file is left untouched. addData
 * creates the file if needed and appends raw text, and reports success through mWriteOk, which
 * addWrite sets. Every method builds the same path from mSdpath, mPath and mFilename.
 */
package veltatia.salewell.mobile.libs;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class CreateCacheFile {
  
 /**
  * Folder under the storage root; its trailing slash lets it be joined straight onto the file
  * name.
  */
 private String mPath = "com.veltatia/";
 private String mFilename;
 private String mSdpath;
 private boolean mWriteOk;
 
 public CreateCacheFile( String filename )
 {
	 this.mFilename = filename;
	 this.mSdpath = Environment.getExternalStorageDirectory() + "/";
 }
 
 /**
  * Returns false when the file still does not exist after createFile; a failed write deletes the
  * file, so the final existence check also turns that case into false.
  */
 public Boolean execute(String data)
 {
	 //文件是否存在
	 if (!isFileExist()) {
		 createFile();
		 if (isFileExist()) {
			 write(data);
		 } else {
			 return false;
		 }
	 } else {
		 //文件是否完好
		 if (!isOk()) {
			 delete();
			 createFile();
			 if (isFileExist()) {
				 write(data);
			 } else {
				 return false;
			 }
		 } 
	 }
	 
	 if (!isFileExist()) 
	 {
		 return false;
	 }
	 
	 return true;
 }
 
 public Boolean addData(String data)
 {
	 //文件是否存在
	 if (!isFileExist()) 
	 {
		 createFile();
		 if (!isFileExist()) 
		 {
			 return false; 
		 }
	 }
	 
	 addWrite(data);
	 if (!mWriteOk) 
	 {
		 return false; 
	 }
	 
	 return true;
 }
 

 
 /**
  * Appends without adding a newline, so successive calls run their text together; mWriteOk starts
  * true and is cleared by a failure in opening, writing or closing.
  */
 public void addWrite(String content)
 {
	 String file = mSdpath + mPath + mFilename;
	 mWriteOk = true;
	 
	 BufferedWriter out = null;  
     
     try {  
         out = new BufferedWriter(new OutputStreamWriter(  
                 new FileOutputStream(file, true)));  
         out.write(content);  
     } catch (Exception e) {  
         mWriteOk = false;
         e.printStackTrace();  
     } finally {  
         try {  
             if (out != null) {
                 out.close();  
             }
         } catch (IOException e) {  
             mWriteOk = false;
             e.printStackTrace();  
         }  
     }  
 }
 
 private boolean isFileExist()
 {
	File file = new File(this.mSdpath + this.mPath + this.mFilename);  
    return file.exists();
 }
 
 private void createFile()
 {
	 File sdDir = new File(this.mSdpath + this.mPath);
	 if (!sdDir.exists()) 
	 {
		 try {
			 sdDir.mkdirs();
		 }
		 catch(Exception e){}
	 }
	 
	 File file = new File(this.mSdpath + this.mPath + this.mFilename);
	 if (!file.exists()) 
	 {
		 try{
			 file.createNewFile();
		 }
		 catch(Exception e){}
	 }
 }
 
 /**
  * Appends the data plus a line separator; on an IOException the file is deleted, so a
  * half-written file is not left for execute to keep.
  */
 public void write(String data)
 {
	 FileWriter fw = null;
	 BufferedWriter bw = null;
	 try
	 {
		 fw = new FileWriter(this.mSdpath + this.mPath + this.mFilename,true);
		 bw = new BufferedWriter(fw);
		 
		 bw.write(data);
		 bw.newLine();
		 
		 bw.flush();
		 bw.close();
		 fw.close();
	 }
	 catch(IOException e)
	 {
		 e.printStackTrace();
		 try
		 {
			 if(bw!=null)
				 bw.close();
			 if(fw!=null)
				 fw.close();
		 }
		 catch(IOException e1){}
		 if (isFileExist()) 
		 {
			 delete(); 
		 }
	 }
	 
 }
 
 /**
  * Reads as UTF-8 and joins lines with their separators dropped; returns null when the file is
  * missing or opening or reading fails.
  */
 public String readFile()
 {
	 if (isFileExist()) 
	 {
		
		 File f = new File(this.mSdpath + this.mPath + this.mFilename);
		 try {
			InputStream in = new BufferedInputStream(new FileInputStream(f));
			BufferedReader br1;
			try {
				br1 = new BufferedReader(new InputStreamReader(in,"utf-8"));
				String line;
				StringBuffer tmp = new StringBuffer();
		
				try {
					while ((line = br1.readLine()) != null) {  
						tmp.append(line);
					}
					br1.close();
					in.close();
					
					return tmp.toString();
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	 }
		return null;


 }
 
 private Boolean isOk()
 {
	 String content = this.readFile();
	 
	 // An unreadable or blank file counts as damaged, e.g. a file holding only a newline reads
	 // back as "" and execute rewrites it.
	 if (content == null || content.isEmpty() || content.trim().length() <= 0) 
	 {
		 return false;
	 }
	 
	 return true;

 }
 
 private void delete()
 {
	 File file = new File(this.mSdpath + this.mPath + this.mFilename);  
	 file.delete(); 
 }

}
