/*
 * Renders a string as a QR code bitmap. The encoder builds the module matrix at error-correction
 * level L, and each module is scaled to a square of getModuleSize pixels. Each pixel is then
 * painted in the foreground or background colour into an ARGB_8888 bitmap.
 */
package com.ixlalor.filemanager.share;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

public class QrCodeGenerator {
    @ColorInt
    private static int FOREGROUND_COLOR = Color.BLACK;
    @ColorInt private static int BACKGROUND_COLOR = Color.WHITE;

    private static int getModuleSize(Version version) {
        int dimension = version.getDimensionForVersion();
        // scale modules so the code is about 300 pixels wide
        int size = 300 / dimension;
        // Integer division rounds down: version 1 has 21 modules, so the scale is 14 and the image
        // is 294 pixels wide. The floor of 1 keeps the scale positive.
        if (size <= 0) {
            size = 1;
        }

        return size;
    }

    public static Bitmap encodeToBitmap(@NonNull String content) {
        try {
            QRCode qrCode = Encoder.encode(content, ErrorCorrectionLevel.L, null);
            int scale = getModuleSize(qrCode.getVersion());

            ByteMatrix matrix = qrCode.getMatrix();
            int width = matrix.getWidth() * scale;
            int height = matrix.getHeight() * scale;

            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Integer division maps each pixel back to its module; with a scale of 14,
                    // pixels 0 to 13 of a row all read module 0. Any matrix value other than 1 is
                    // painted as background.
                    pixels[x + y * width] = matrix.get(x / scale, y / scale) == 1 ? FOREGROUND_COLOR : BACKGROUND_COLOR;
                }
            }

            Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            image.setPixels(pixels, 0, width, 0, 0, width, height);
            return image;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
