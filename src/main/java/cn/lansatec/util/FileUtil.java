/*
 * Static helpers for recursive deletion and for reading or writing a whole file as bytes. The read
 * and write helpers catch I/O errors themselves rather than throwing them to the caller.
 */
package cn.lansatec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param dir 将要删除的文件目录
     * @return boolean Returns "true" if the given file or directory itself was deleted.
     */
    public static boolean deleteFiles(File dir) {
        // A null or missing input gives false. Children are deleted depth first and their results
        // are ignored, so the return reflects only the final delete of dir, which fails if any
        // child remains.
        boolean deleted = false;
        if (null != dir && dir.exists()) {
            if (dir.isFile()) {
                deleted = dir.delete();
            } else if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files == null || files.length == 0) {
                    deleted = dir.delete();
                } else {
                    for (File file : files) {
                        deleteFiles(file);
                    }
                    deleted = dir.delete();
                }
            }
        }

        return deleted;
    }


    /**
     * Reads in 1 KB chunks. A missing or unreadable file gives an empty array, and an error
     * part-way returns the bytes read up to that point.
     */
    public static byte[] readByteArrayToFile(String filepath) {
        FileInputStream fis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            fis = new FileInputStream(filepath);

            byte[] temp = new byte[1024];
            int i = 0;
            while ((i = fis.read(temp, 0, temp.length)) != -1) {
                bos.write(temp, 0, i);
            }
            bos.flush();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bos.toByteArray();
    }

    /**
     * Without append, FileOutputStream truncates an existing file. Every failure, including a
     * missing parent directory, is caught and dropped, so the caller gets no signal.
     */
    public static void writeByteArrayToFile(byte[] bytes, String fileName) {
        FileOutputStream fos = null;
        try {
            File file = new File(fileName);
            fos = new FileOutputStream(file.getCanonicalPath());
            fos.write(bytes);
            fos.flush();
        } catch (Exception ex) {
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {

            }
        }
    }

}
