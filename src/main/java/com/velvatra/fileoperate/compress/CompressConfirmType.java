/*
 * Two-value enum that tells compress confirmation from decompress confirmation.
 */
package com.velvatra.fileoperate.compress;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CompressConfirmType {
   COMPRESS,
   DECOMPRESS;

   /**
    * Built once from values(); getEntries returns this list in declaration order.
    */
   private static final EnumEntries<CompressConfirmType> $ENTRIES = EnumEntriesKt.enumEntries(values());

   public static EnumEntries<CompressConfirmType> getEntries() {
      return $ENTRIES;
   }
}
