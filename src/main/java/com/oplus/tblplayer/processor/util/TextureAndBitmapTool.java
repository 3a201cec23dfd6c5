/*
 * Reads the pixels of an OpenGL ES texture back into an ARGB_8888 Bitmap and can write the result
 * out as a PNG. glTextureInfo2Bitmap reads through the caller's framebuffer when one is set, and
 * otherwise hands off to textureId2Bitmap, which reads through a temporary framebuffer and deletes
 * it afterwards. The two PNG methods convert first, then pass the bitmap to maybeSaveBitmap. That
 * method writes the file to the given directory or to the app's external cache dir, and also
 * copies it to test storage when that class is on the classpath. The GL calls need a current GL
 * context on the calling thread.
 */
package com.oplus.tblplayer.processor.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import androidx.test.core.app.ApplicationProvider;

import com.oplus.tbl.exoplayer2.GlTextureInfo;
import com.oplus.tbl.exoplayer2.util.Assertions;
import com.oplus.tbl.exoplayer2.util.GlUtil;
import com.oplus.tbl.exoplayer2.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Provides internal method for texture and bitmap converse.
 */
public class TextureAndBitmapTool {

  private static final String TAG = "TextureAndBitmapTool";
  /**
   * Passed as the compress quality; PNG is lossless, so Bitmap.compress ignores it for this
   * format.
   */
  private static final int INT_PNG_IMAGE_QUALITY = 100;

  public static Bitmap flipBitmap(Bitmap bitmap) {
    Matrix m = new Matrix();

    // glReadPixels returns rows starting from the bottom, while Bitmap rows start at the top, so a
    // y scale of -1 turns a read-back image upright.
    m.preScale(1, -1);

    // Builds a new bitmap with bilinear filtering; the source bitmap is left as it was.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
  }

  /**
   * Returns a {@link Bitmap} generated from fbo.
   */
  public static Bitmap glTextureInfo2Bitmap(GlTextureInfo inputTextureInfo) {
    // Prepare texture to read pixels from.
    if (inputTextureInfo.texId == -1) {
      Log.e(TAG, "invalid GlTextureInfo input - texture id is unset;");
      return null;
    }

    if (inputTextureInfo.width <= 0 || inputTextureInfo.height <= 0) {
      Log.e(TAG, "invalid GlTextureInfo input - width: " + inputTextureInfo.width + ", height: " +
          inputTextureInfo.height);
      return null;
    }

    // An fboId of -1 means the caller has no framebuffer, so one is made and deleted on the
    // caller's behalf.
    if (inputTextureInfo.fboId == -1) {
      return textureId2Bitmap(inputTextureInfo.texId, inputTextureInfo.width,
          inputTextureInfo.height);
    }

    // glReadPixels reads from whatever framebuffer is bound, so the texture is attached as color
    // attachment 0 of the caller's framebuffer before the read.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, inputTextureInfo.fboId);
    GlUtil.checkGlError();
    GLES20.glFramebufferTexture2D(
        GLES20.GL_FRAMEBUFFER,
        GLES20.GL_COLOR_ATTACHMENT0,
        GLES20.GL_TEXTURE_2D,
        inputTextureInfo.texId,
        0);
    GlUtil.checkGlError();

    // RGBA with unsigned bytes takes 4 bytes per pixel, so 1920x1080 needs 8,294,400 bytes. The
    // buffer is direct because GL writes into native memory.
    ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(
        inputTextureInfo.width * inputTextureInfo.height * 4).order(ByteOrder.nativeOrder());

    GLES20.glReadPixels(
        0,
        0,
        inputTextureInfo.width,
        inputTextureInfo.height,
        GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE,
        pixelBuffer);

    Bitmap bitmap =
        Bitmap.createBitmap(
            inputTextureInfo.width, inputTextureInfo.height, Bitmap.Config.ARGB_8888);
    // copyPixelsFromBuffer starts at the buffer's current position, so it is reset to 0 first.
    pixelBuffer.rewind();
    bitmap.copyPixelsFromBuffer(pixelBuffer);
    return bitmap;
  }

  public static void glTextureInfo2PNG(
      GlTextureInfo inputTextureInfo, String fileNamePrefix, String fileNameSuffix,
      String path) {
    Bitmap bitmap = glTextureInfo2Bitmap(inputTextureInfo);
    maybeSaveBitmap(fileNamePrefix, fileNameSuffix, bitmap, path);
  }

  private static void maybeSaveBitmap(
      String fileNamePrefix, String fileNameSuffix, Bitmap bitmap, String path) {
    if (bitmap == null) {
      Log.e(TAG, "invalid input - bitmap is null");
      return;
    }
    // fileNameSuffix must not be null. With prefix "frame" and suffix "" the name is "frame.png";
    // with suffix "3" it is "frame_3.png".
    String filename =
        fileNamePrefix + (fileNameSuffix.isEmpty() ? "" : ("_" + fileNameSuffix)) + ".png";

    // Create an image file path.
    File file;
    if (path != null) {
      File dir = new File(path);
      // Throws if the directory neither exists nor can be created, so no write is attempted into a
      // missing folder.
      Assertions.checkState(
          dir.exists() || dir.mkdirs(), "Could not create directory to save images: " + path);
      file = new File(path, filename);
    } else {
      file =
          new File(
              ApplicationProvider.getApplicationContext().getExternalCacheDir(), filename);
    }

    // Save bitmap.
    try (FileOutputStream outputStream = new FileOutputStream(file)) {
      // A failed write is only logged, so callers get no error back.
      bitmap.compress(Bitmap.CompressFormat.PNG, INT_PNG_IMAGE_QUALITY, outputStream);
      Log.d(TAG, "Saved bitmap to file path: " + file.getAbsolutePath());
    } catch (IOException e) {
      Log.e(TAG, "Could not write Bitmap to file path: " + file.getAbsolutePath(), e);
    }

    // Save in TestStorage for android test.
    try {
      // The class is looked up by reflection, so this code runs even without the test-services
      // library; when the class is absent the copy is skipped quietly.
      Class<?> clazz = Class.forName("androidx.test.services.storage.TestStorage");
      OutputStream testStorageStream =
          Assertions.checkNotNull(
              (OutputStream) clazz.getMethod("openOutputFile", String.class).invoke(
                  clazz.getDeclaredConstructor().newInstance(), filename));
      bitmap.compress(Bitmap.CompressFormat.PNG, INT_PNG_IMAGE_QUALITY, testStorageStream);
      testStorageStream.close();
    } catch (ClassNotFoundException e) {
      // No AndroidJUnit, just return.
      return;
    } catch (Exception e) {
      // Any other failure while opening or writing the test-storage output is logged at info level
      // and ignored.
      Log.i(TAG, "Could not write Bitmap to test storage: " + filename, e);
      return;
    }
  }

  /**
   * Returns a {@link Bitmap} generated from texture.
   */
  public static Bitmap textureId2Bitmap(int textureId, int width, int height) {
    // glTextureInfo2Bitmap rejects only -1, but here any id of 0 or below is refused.
    if (textureId <= 0) {
      Log.e(TAG, "invalid input - texture Id: " + textureId);
      return null;
    }
    if (width <= 0 || height <= 0) {
      Log.e(TAG, "invalid input - width: " + width + ", height: " + height);
      return null;
    }

    // The read below depends on the framebuffer created here, and its id is kept only so it can be
    // deleted right after the read.
    int fboId = GlUtil.createFboForTexture(textureId);

    ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(
        ByteOrder.nativeOrder());

    GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
    GLES20.glDeleteFramebuffers(1, new int[] {fboId}, 0);

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    pixelBuffer.rewind();
    bitmap.copyPixelsFromBuffer(pixelBuffer);
    return bitmap;
  }

  public static void textureId2PNG(
      int textureId, int width, int height, String fileNamePrefix, String fileNameSuffix,
      String path) {
    Bitmap bitmap = textureId2Bitmap(textureId, width, height);
    maybeSaveBitmap(fileNamePrefix, fileNameSuffix, bitmap, path);
  }
}
