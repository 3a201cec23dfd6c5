// Stand-in for the TBL player's (not served by a registry) OpenGL helpers used to read textures
// back: the error check and a framebuffer for a texture.
package com.oplus.tbl.exoplayer2.util;

import android.opengl.GLES20;
import android.opengl.GLU;

public final class GlUtil {
    private GlUtil() {
    }

    /** Throws with every pending GL error's text when the GL error queue is not empty. */
    public static void checkGlError() {
        StringBuilder errors = new StringBuilder();
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (errors.length() > 0) {
                errors.append('\n');
            }
            errors.append("glError: ").append(GLU.gluErrorString(error));
        }
        if (errors.length() > 0) {
            throw new IllegalStateException(errors.toString());
        }
    }

    /** Creates a framebuffer with the texture as its colour attachment, leaves it bound and returns its id. */
    public static int createFboForTexture(int texId) {
        int[] fboId = new int[1];
        GLES20.glGenFramebuffers(1, fboId, 0);
        checkGlError();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId[0]);
        checkGlError();
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId, 0);
        checkGlError();
        return fboId[0];
    }
}
