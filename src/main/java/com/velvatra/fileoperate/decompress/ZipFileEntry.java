/*
 * Adapts either a zip4j file header or a java.util.zip entry into one decompress item, copying
 * size, modified time, name and directory flag into the base class. The source that built it stays
 * reachable through its getter, while the other field stays null.
 */
package com.velvatra.fileoperate.decompress;

import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

public final class ZipFileEntry extends BaseDecompressFile {
   public ZipEntry zipEntry;
   public FileHeader fileHeader;

   public ZipFileEntry(FileHeader fileHeader) {
      this.fileHeader = fileHeader;
      if (fileHeader != null) {
         this.setSize(fileHeader.getUncompressedSize());
         // The header keeps a DOS timestamp; Zip4jUtil turns it into epoch milliseconds.
         this.setDateModified(Zip4jUtil.dosToExtendedEpochTme(fileHeader.getLastModifiedTime()));
         this.setMData(fileHeader.getFileName());
         this.normalizePath(fileHeader.isDirectory());
      }

   }

   public ZipFileEntry(ZipEntry zipEntry) {
      // Chaining with a null header sets fileHeader to null and skips all copying, so only the zip
      // entry fills the fields.
      this((FileHeader)null);
      if (zipEntry != null) {
         this.setSize(zipEntry.getSize());
         FileTime lastModifiedTime = zipEntry.getLastModifiedTime();
         long lastModified;
         if (lastModifiedTime != null) {
            lastModified = lastModifiedTime.toMillis();
         } else {
            // Entries with no stored time get 0 instead of failing on null; a size the entry does
            // not know comes through as -1.
            lastModified = 0L;
         }

         this.setDateModified(lastModified);
         this.setMData(zipEntry.getName());
         this.normalizePath(zipEntry.isDirectory());
      }

      this.zipEntry = zipEntry;
   }

   public final ZipEntry getZipEntry() {
      return this.zipEntry;
   }

   public final FileHeader getFileHeader() {
      return this.fileHeader;
   }
}
