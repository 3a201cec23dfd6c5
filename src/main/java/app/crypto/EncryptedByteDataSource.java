/*
 * Serves an in-memory byte array as a non-network data source, or fails on open with an exception
 * supplied at construction. open checks the requested range against the array, read copies from it
 * in chunks, and close ends the transfer only if open succeeded.
 */
package app.crypto;

import android.net.Uri;

import java.io.IOException;

import log.Logger;
import com.oplus.tbl.exoplayer2.upstream.BaseDataSource;
import com.oplus.tbl.exoplayer2.upstream.DataSpec;

public final class EncryptedByteDataSource extends BaseDataSource {

   public final byte[] data;
   public final IOException pendingException;

   public boolean opened;

   public Uri uri;
   public int readPosition;
   public int bytesRemaining;

   public EncryptedByteDataSource(byte[] data, IOException exception) {
      super(/* isNetwork= */ false);
      this.data = data;
      this.pendingException = exception;
   }

   public long open(DataSpec dataSpec) throws IOException {
      Logger.log("TBLEncryptDataSource", "open: " + dataSpec);
      // A stored exception is rethrown as is, even a checked one, before any state changes.
      this.throwPendingException();
      this.uri = dataSpec.uri;
      transferInitializing(dataSpec);

      this.readPosition = (int)dataSpec.position;
      // A length of -1 means up to the array's end: with 100 bytes and position 30, 70 bytes
      // remain; position 100 leaves 0, which is rejected below.
      int bytesRemaining = (int)(dataSpec.length == -1L ? (long)this.data.length - dataSpec.position : dataSpec.length);
      this.bytesRemaining = bytesRemaining;
      if (bytesRemaining <= 0 || this.readPosition + bytesRemaining > this.data.length) {
         throw new IOException("Unsatisfiable range: [" + this.readPosition + ", " + dataSpec.length + "], length: " + this.data.length);
      } else {
         this.opened = true;
         transferStarted(dataSpec);
         return (long)this.bytesRemaining;
      }
   }

   @Override
    public int read(byte[] buffer, int offset, int readLength) {
        if (readLength == 0) {
            return 0;
        } else if (this.bytesRemaining == 0) {
            return -1;
        } else {
            // Reads never pass the opened range, so a 50-byte request with 20 bytes remaining
            // copies 20.
            readLength = Math.min(readLength, this.bytesRemaining);
            System.arraycopy(this.data, this.readPosition, buffer, offset, readLength);
            this.readPosition += readLength;
            this.bytesRemaining -= readLength;
            this.bytesTransferred(readLength);
            return readLength;
        }
    }
   public final void throwPendingException() {
      if (this.pendingException != null) {
         try {
            throw this.pendingException;
         } catch (Throwable throwable){
            throw sneakyThrow(throwable);
         }
      }
   }
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T)t;  // unchecked cast lets a checked exception pass without being declared
   }

   public void close() {
      if (this.opened) {
         this.opened = false;
         transferEnded();
      }
      this.uri = null;
   }

   public Uri getUri() {
      return this.uri;
   }
}
