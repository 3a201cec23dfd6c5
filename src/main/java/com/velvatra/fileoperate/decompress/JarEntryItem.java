/*
 * Wraps a commons-compress jar entry as a decompress list item, copying its size, modified time in
 * milliseconds, name and directory flag into the base class.
 */
package com.velvatra.fileoperate.decompress;

import org.apache.commons.compress.archivers.jar.JarArchiveEntry;

public final class JarEntryItem extends BaseDecompressFile {
   public JarArchiveEntry archiveEntry;

   public JarEntryItem(JarArchiveEntry archiveEntry) {
      this.archiveEntry = archiveEntry;
      // A null entry leaves the inherited fields untouched.
      if (archiveEntry != null) {
         this.setSize(archiveEntry.getSize());
         this.setDateModified(archiveEntry.getLastModifiedTime().toMillis());
         this.setMData(archiveEntry.getName());
         this.normalizePath(archiveEntry.isDirectory());
      }

   }

   public final JarArchiveEntry getArchiveEntry() {
      return this.archiveEntry;
   }
}
