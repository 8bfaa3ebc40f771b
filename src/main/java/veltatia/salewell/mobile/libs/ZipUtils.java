package veltatia.salewell.mobile.libs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩工具类
 *
 */
public class ZipUtils {
	
	/**
	 * 压缩文件或文件夹
	 * @param srcFilePath  要压缩的文件或文件夹的完整路径
	 * @param zipFilePath  生成的zip文件的完整路径
	 * @throws Exception
	 */
	public static void ZipFolder(String srcFilePath, String zipFilePath) throws Exception {
		File file = new File(srcFilePath);
		// Checked before the zip is created, so a missing source leaves no empty zip behind.
		if (!file.exists()) {
			throw new FileNotFoundException(srcFilePath);
		}
		ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFilePath));
		try {
			ZipFiles(file.getParent() + File.separator, file.getName(), outZip);
		} finally {
			outZip.close();
		}
	}
	
	/**
	 * 写入一个条目, 文件夹则逐个写入其内容
	 * @param folderPath  父目录, 以分隔符结尾
	 * @param fileName    条目名 (相对父目录)
	 * @param zipOut
	 * @throws Exception
	 */
	private static void ZipFiles(String folderPath, String fileName, ZipOutputStream zipOut) throws Exception {
		File file = new File(folderPath + fileName);
		if (file.isFile()) {
			zipOut.putNextEntry(new ZipEntry(fileName));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			zipOut.closeEntry();
		} else {
			String[] fileList = file.list();
			zipOut.putNextEntry(new ZipEntry(fileName + "/"));
			zipOut.closeEntry();
			for (String child : fileList) {
				ZipFiles(folderPath, fileName + "/" + child, zipOut);
			}
		}
	}
}
