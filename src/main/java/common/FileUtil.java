package common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Static helper methods for file reading and writing.
 */
public class FileUtil {

	/** Optional base path prepended to all file paths (null = use paths as-is) */
	public static String basePath;

	/**
	 * Read a text file and return its contents as a String.
	 * @param fileName path to the file (relative to basePath if set)
	 * @return file contents, or empty string on error
	 */
	public static String readText(String fileName) {
		fileName = resolvePath(fileName);
		File file = new File(fileName);
		byte[] data = new byte[(int) file.length()];
		try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(fileName))) {
			fis.read(data);
			return new String(data);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Read a binary file.
	 * @param fileName path to the file
	 * @return file contents as byte array, or null on error
	 */
	public static byte[] readBytes(String fileName) {
		fileName = resolvePath(fileName);
		File file = new File(fileName);
		byte[] data = new byte[(int) file.length()];
		try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(fileName))) {
			fis.read(data);
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Read all lines from a file, joined by the system line separator.
	 * @param filePath path to the file
	 * @return all lines as a single string
	 */
	public static String readLines(String filePath) {
		filePath = resolvePath(filePath);
		StringBuilder contents = new StringBuilder();
		String separator = System.getProperty("line.separator");
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(filePath);
			br = new BufferedReader(fr);
			String line;
			while ((line = br.readLine()) != null) {
				if (contents.length() > 0) {
					contents.append(separator);
				}
				contents.append(line);
			}
			return contents.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception e) {
				}
			}

			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}

		}

		return "";
	}

	/**
	 * Append a line to the end of a file. Creates the file if it does not exist.
	 * @param fileName path to the file
	 * @param line text to append
	 */
	public static void appendLine(String fileName, String line) {
		fileName = resolvePath(fileName);
		BufferedWriter fw = null;
		try {
			fw = new BufferedWriter(new FileWriter(fileName, true));
			fw.write(line);
			fw.newLine();
			fw.flush();
		} catch (IOException ioe) {
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	static String resolvePath(String fileName) {
		if (basePath != null) {
			return basePath + fileName;
		}
		return fileName;
	}

	/**
	 * Write text content to a file.
	 * @param fileName path to the file
	 * @param text content to write
	 * @return true on success
	 */
	public static boolean writeText(String fileName, String text) {
		fileName = resolvePath(fileName);

		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(fileName));
			ps.print(text);
			ps.flush();
			ps.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (ps != null) {
				ps.flush();
				ps.close();
			}
		}
	}
}
