/*
 * Packs a directory tree into a zip archive held in memory and returns its bytes.
 * compressFileToBytes opens the stream, compressFolder walks the tree recursively, and
 * addToZipFile copies each regular file into its own entry. The stream is closed only after the
 * walk, so the archive is finished last. Entry names are built from the relative folder path,
 * starting from an empty prefix.
 */
package cn.gartatra.sem.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SEMZipUtils {

    /**
     * Sample entry point: zips one folder and writes the archive bytes to a zip file.
     */
    public static void main(String[] args) throws IOException {
        byte[] bytes = compressFileToBytes("E:\\data\\zarrSEM\\Grid\\depth\\result.zarr");
        Files.write(new File("E:\\data\\zarrSEM\\Grid\\depth\\result.zip").toPath(), bytes, StandardOpenOption.CREATE);
    }

    public static byte[] compressFileToBytes(String filePath) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(baos);
        // The empty prefix makes every entry name begin with a slash, for example /sub/data.bin.
        compressFolder(filePath, "",zos);
        // 结束压缩流，写入zip目录信息
        zos.close();
        return baos.toByteArray();
    }
    public static void compressFolder(String sourceFolder, String folderName, ZipOutputStream zos) throws IOException {
        File folder = new File(sourceFolder);
        // listFiles returns null for a path that is not a readable directory, so passing a plain
        // file gives an empty archive rather than an error.
        File[] files = folder.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {

                    compressFolder(file.getAbsolutePath(), folderName + "/" + file.getName(), zos);
                } else {
                    addToZipFile(file.getAbsolutePath(), folderName + "/" + file.getName(), zos);
                }
            }
        }
    }

    private static void addToZipFile(String filePath, String fileName, ZipOutputStream zipOutputStream) throws IOException {
        ZipEntry entry = new ZipEntry(fileName);
        zipOutputStream.putNextEntry(entry);

        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            // Copies in 1 KB chunks and writes only bytesRead bytes, because the last read may
            // fill only part of the buffer.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, bytesRead);
            }
        }
        // Closing the entry after the input stream ends finishes this file's data before the next
        // putNextEntry.
        zipOutputStream.closeEntry();
    }
}
