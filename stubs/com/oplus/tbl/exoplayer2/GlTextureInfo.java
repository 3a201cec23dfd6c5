// Stand-in for the TBL player's (a media player library of the device maker, not served by a
// registry) description of an OpenGL texture: its texture id, framebuffer id and size; -1 marks an
// unset id.
package com.oplus.tbl.exoplayer2;

public final class GlTextureInfo {
    public final int texId;
    public final int fboId;
    public final int width;
    public final int height;

    public GlTextureInfo(int texId, int fboId, int width, int height) {
        this.texId = texId;
        this.fboId = fboId;
        this.width = width;
        this.height = height;
    }
}
