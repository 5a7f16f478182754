/*
 * Static helpers that read whole zip entries, asset files or plain files into UTF-8 strings, store
 * a String map as "key---value" lines and read it back, copy bytes between files, assets and
 * ParcelFileDescriptors, and delete directory trees. The string readers share transStreamToString
 * and log I/O errors, returning "" instead of throwing; the boolean writers return false. Streams
 * are closed in finally blocks through closeQuietly, which logs and swallows close errors.
 * writeHashMapToFile and readHashMapFromFile must agree on SPLITTER and System.lineSeparator(), so
 * changing either constant or format on one side breaks reading files written by the other.
 */
package com.huawei.featurelayer.featureframework.utils;

import android.content.Context;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {
    private static final String TAG = "FU";
    /**
     * Separates key from value in map files; readHashMapFromFile splits on every occurrence, so a
     * key holding it does not round-trip: key "a---b" with value "c" is written as "a---b---c" and
     * read back as key "a" with value "b".
     */
    private static final String SPLITTER = "---";

    /**
     * get String from zip file, like apk or base.zip
     *
     * @param zipFileName like apk or base.zip
     * @param inZipfile   inner zip file name, like feature.xml
     * @return string
     */
    public static String getStringFromApk(String zipFileName, String inZipfile) {
        ZipFile zipFile = null;
        InputStream zipInputStream = null;

        //传参校验
        if (inZipfile == null) {
            // A null inner entry name yields "" before the zip file is opened, so nothing needs
            // closing here.
            return "";

        }
        try {
            zipFile = new ZipFile(zipFileName);
            ZipEntry zipEntry = zipFile.getEntry(inZipfile);

            if (zipEntry == null) {
                FLLog.w(TAG, "entry:" + inZipfile + " not found in " + zipFileName);
                return "";
            }

            zipInputStream = zipFile.getInputStream(zipEntry);
            // The whole entry is buffered in memory and decoded as UTF-8; the finally block still
            // runs after this return.
            return transStreamToString(zipInputStream);
        } catch (FileNotFoundException fe) {
            FLLog.e(TAG, "file is not found in " + zipFileName);
        } catch (IOException e) {
            FLLog.e(TAG, "IOException in " + zipFileName);
        } finally {
            // The entry stream is closed before the ZipFile that produced it; closeQuietly
            // tolerates the nulls left when opening failed.
            closeQuietly(zipInputStream);
            closeQuietly(zipFile);
        }

        return "";
    }

    /**
     * Reads the stream to end of file in 8 KB chunks into memory and decodes the bytes as UTF-8; a
     * null stream gives "". It never closes the stream, so each caller owns and closes it.
     */
    private static String transStreamToString(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[8192];
            while ((len = inputStream.read(buffer)) != -1) {
                arrayOutputStream.write(buffer, 0, len);
            }
            return arrayOutputStream.toString("UTF-8");
        }
        return "";
    }

    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                FLLog.w(TAG, "closeQuietly Exception");
            }
        }
    }

    /**
     * get String from a file in assets
     *
     * @param context    use context.getAssets
     * @param assetsFile one file in assets
     * @return string
     */
    public static String getStringFromAssets(Context context, String assetsFile) {
        // An empty asset name is rejected up front along with a null context, returning "" without
        // touching the AssetManager.
        if (context == null || TextUtils.isEmpty(assetsFile)) {
            FLLog.e(TAG, "context is null or file is empty");
            return "";
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(assetsFile);

            return transStreamToString(inputStream);
        } catch (FileNotFoundException fe) {
            FLLog.e(TAG, "file not found for " + assetsFile);
        } catch (IOException e) {
            FLLog.e(TAG, "get IOException for " + assetsFile);
        } finally {
            closeQuietly(inputStream);
        }
        return "";
    }

    /**
     * get string from file
     *
     * @param maybeFile maybe file, may not exist
     * @return String in file
     */
    public static String readStringFromFile(File maybeFile) {
        InputStream inputStream = null;
        try {
            // A missing file only logs and yields "", so callers cannot tell a missing file from
            // an empty one.
            inputStream = new FileInputStream(maybeFile);
            return transStreamToString(inputStream);
        } catch (FileNotFoundException fe) {
            FLLog.e(TAG, "file not found for " + maybeFile);
        } catch (IOException e) {
            FLLog.e(TAG, "get IOException for " + maybeFile);
        } finally {
            closeQuietly(inputStream);
        }
        return "";
    }

    /**
     * read hash map file to hashMap
     *
     * @param mapFile HashMapFile, hashMap toString
     * @return result hash map
     */
    public static HashMap<String, String> readHashMapFromFile(File mapFile) {
        HashMap<String, String> hashMap = new HashMap<>();
        String content = readStringFromFile(mapFile);
        if (!TextUtils.isEmpty(content)) {
            // Lines are split on the platform separator that writeHashMapToFile appends, and
            // trimmed, which also strips spaces at the ends of keys and values. With limit -1,
            // "k---" gives ["k", ""] so k maps to ""; a line with no splitter is dropped, and
            // "a---b---c" keeps only "a" and "b".
            String[] lines = content.split(System.lineSeparator());
            for(String line : lines){
                line = line.trim();
                if(!line.isEmpty()){
                    // keep trailing empty values, skip lines without a splitter
                    String[] strings = line.split(SPLITTER, -1);
                    if (strings.length >= 2) {
                        // For duplicate keys the later line overwrites the earlier one.
                        hashMap.put(strings[0], strings[1]);
                    }
                }
            }
        }
        return hashMap;
    }

    /**
     * write  string to File
     *
     * @param file      file to write
     * @param content   string
     * @return result
     */
    public static boolean writeStringToFile(File file, String content) {
        if (content == null || file == null) {
            FLLog.e(TAG, "writeStringToFile string or file is null");
            return false;
        }
        boolean result = false;
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            // FileWriter truncates an existing file and encodes with the platform default charset,
            // while the readers decode UTF-8.
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
            bufferedWriter.flush();
            result = true;
        } catch (FileNotFoundException fe) {
            FLLog.e(TAG, "writeStringToFile file not found error for " + file.getAbsolutePath());
        } catch (IOException e) {
            FLLog.e(TAG, "writeStringToFile IOException for " + file.getName());
        } finally {
            // The content was flushed above, so closing the underlying FileWriter before the
            // BufferedWriter loses no data.
            closeQuietly(fileWriter);
            closeQuietly(bufferedWriter);
        }
        return result;
    }

    /**
     * write hashmap to file
     *
     * @param file file to write
     * @param info hashmap
     * @return result
     */
    public static boolean writeHashMapToFile(File file, HashMap<String, String> info) {
        if (info == null || file == null) {
            FLLog.e(TAG, "writeStringToFile string or file is null");
            return false;
        }
        StringBuilder builder = new StringBuilder();

        // HashMap iteration order is unspecified, so line order in the file can differ between
        // runs; a null key or value is appended as the text "null".
        Iterator<Map.Entry<String, String>> iterator = info.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // Each entry becomes one "key---value" line in the format readHashMapFromFile parses.
            builder
                    .append(key)
                    .append(SPLITTER)
                    .append(value)
                    .append(System.lineSeparator());
        }

        return writeStringToFile(file, builder.toString());
    }

    /**
     * copy file from pfd to dstFile
     *
     * @param pfd     pfd
     * @param dstFile dstFile, may not exist now
     * @return if success
     */
    public static boolean copyFileFromPfd(ParcelFileDescriptor pfd, File dstFile) {
        if (pfd == null || dstFile == null) {
            return false;
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        boolean result = false;
        try {
            // Bytes are copied from the descriptor's current position to its end.
            FileDescriptor fileDescriptor = pfd.getFileDescriptor();

            inputStream = new FileInputStream(fileDescriptor);
            outputStream = new FileOutputStream(dstFile);

            int len = -1;
            byte[] buffer = new byte[8192];

            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            // Success is set only after the full copy; on an exception a partly written dstFile is
            // left in place.
            result = true;
        } catch (FileNotFoundException fe) {
            FLLog.e(TAG, "FileNotFoundException for " + dstFile.getName(), fe);
        } catch (IOException e) {
            FLLog.e(TAG, "IOException for " + dstFile.getName());
        } finally {
            // The caller's pfd is closed whether or not the copy succeeds, so ownership passes to
            // this method.
            closeQuietly(pfd);
            closeQuietly(inputStream);
            closeQuietly(outputStream);

        }
        return result;
    }

    /**
     * read file to parcelFile descriptor
     *
     * @param file readFile
     * @return parcelFile descriptor, may be null
     */
    public static ParcelFileDescriptor getParcelFileDescriptor(File file) {
        InputStream inStream = null;
        MemoryFile memoryFile = null;
        ParcelFileDescriptor pfd = null;
        try {
            // The shared-memory region is sized from the file length cast to int and named after
            // the file; a null file throws and lands in the generic Exception handler, returning
            // null.
            memoryFile = new MemoryFile(file.getName(), (int) file.length());
            inStream = new FileInputStream(file);
            byte[] buff = new byte[8192];
            int len = -1;
            int offset = 0;
            while ((len = inStream.read(buff)) != -1) {
                // offset advances by each chunk length so consecutive reads land back to back in
                // the region, e.g. chunks of 8192 and 100 bytes are written at offsets 0 and 8192.
                memoryFile.writeBytes(buff, 0, offset, len);
                offset += len;
            }
            // The region's descriptor is fetched by method name through ReflectUtil.invoke.
            FileDescriptor fileDescriptor =
                    (FileDescriptor) ReflectUtil.invoke(MemoryFile.class, memoryFile, "getFileDescriptor",
                            new Class[0]);
            // dup returns a separate descriptor for the same region, which stays open after
            // memoryFile is closed in the finally block.
            pfd = ParcelFileDescriptor.dup(fileDescriptor);
        } catch (IOException e) {
            FLLog.e(TAG, "getParcelFileDescriptor IOException", e);
        } catch (Exception e) {
            FLLog.e(TAG, "getParcelFileDescriptor Exception", e);
        } finally {
            closeQuietly(inStream);
            if (memoryFile != null) {
                memoryFile.close();
            }
        }
        return pfd;
    }

    /**
     * delete dir with files and itself
     *
     * @param dir dir
     * @return if delete is success
     */
    public static boolean deleteDirWithFile(File dir) {
        // A missing path or a plain file returns false; a plain file passed here is not deleted.
        if (dir == null || !dir.exists())
            return false;
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            boolean success = false;
            // listFiles returns null on an I/O error, in which case nothing is deleted and the
            // result is false; an empty directory skips the loop and is deleted directly.
            if (children != null) {
                success = true;
                for (File file : children) {
                    if (file.isFile()) {
                        // &= keeps deleting remaining children after a failure, while making the
                        // final result false if any deletion failed.
                        success &= file.delete();
                    } else {
                        success &= deleteDirWithFile(file);
                    }
                }
                // The directory itself is removed last, and that can only succeed once its
                // children are gone.
                success &= dir.delete();
            }
            return success;
        } else {
            return false;
        }
    }

    /**
     * copy a file from assets to destFile
     *
     * @param hostContext hostContext
     * @param destFile    destFile
     * @param fileName    fileName
     */
    public static void decompressFileFormAsset(Context hostContext, File destFile, String fileName) {
        if (hostContext == null || destFile == null || fileName == null) {
            FLLog.w(TAG, "hostContext, destFile or fileName is null");
            return;
        }

        // An existing destFile is never overwritten. A copy that fails is deleted, so a later
        // call tries again.
        if (destFile.exists()) {
            FLLog.w(TAG, "destFile already exist " + destFile.getAbsolutePath());
            return;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The createNewFile result is only logged; the FileOutputStream below creates or
            // truncates the file anyway.
            boolean res = destFile.createNewFile();
            FLLog.i(TAG, "create file result:" + res + ", for " + fileName);
            inputStream = hostContext.getAssets().open(fileName);
            outputStream = new FileOutputStream(destFile);
            // Copies through a 64 KB buffer (64 << 10 = 65536 bytes).
            byte[] buff = new byte[64 << 10];
            int len = -1;
            while ((len = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, len);
            }
        } catch (IOException e) {
            boolean delete = destFile.delete();
            FLLog.e(TAG, "copy error:" + fileName + ", delete " + delete, e);
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

}
