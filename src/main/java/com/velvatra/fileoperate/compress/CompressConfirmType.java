package com.velvatra.fileoperate.compress;

import xq.a_2;
import xq.b_2;

public enum CompressConfirmType {
   COMPRESS,
   DECOMPRESS;

   /**
    * Built once from values(), so the entries keep declaration order: COMPRESS, then DECOMPRESS.
    */
   private static final a_2 $ENTRIES = b_2.a(values());

   public static a_2 getEntries() {
      return $ENTRIES;
   }
}
