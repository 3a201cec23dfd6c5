// Stand-in for the AI unit SDK's AiResultItem (outside code, not served by a registry): the frame a
// task hands to a unit, with its dimensions and image format. Only the members called.
package rensalia;

public class AiResultItem {
    private int width;
    private int height;
    private int channel;
    private int stride;
    private int imageFormat;

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    public void setImageFormat(int imageFormat) {
        this.imageFormat = imageFormat;
    }
}
