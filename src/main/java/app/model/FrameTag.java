/*
 * Holds one frame tag made of two integer orders, a type and a tag, and converts it to and from a
 * JSON object with those four keys.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FrameTag {

    public Integer packageOrder;

    public Integer slotOrder;

    public String type;

    public String tag;

    public FrameTag() {
        super();
    }

    public FrameTag(Integer packageOrder, Integer slotOrder, String type, String tag) {
        this.packageOrder = packageOrder;
        this.slotOrder = slotOrder;
        this.type = type;
        this.tag = tag;
    }

    /**
     * Returns null rather than a partly filled tag if the text is not valid JSON, if a key is
     * missing, or if an order value is not a number.
     */
    public static FrameTag fromJson(String frameTagJson) {
        FrameTag frameTag = new FrameTag();
        try {
            JSONObject object = new JSONObject(frameTagJson);
            frameTag.packageOrder = object.getInt("packageOrder");
            frameTag.slotOrder = object.getInt("slotOrder");
            frameTag.type = object.getString("type");
            frameTag.tag = object.getString("tag");
        } catch (Exception e) {
            frameTag = null;
        }
        return frameTag;
    }

    public Integer getPackageOrder() {
        return packageOrder;
    }

    public Integer getSlotOrder() {
        return slotOrder;
    }

    public String getType() {
        return type;
    }

    /**
     * With org.json, putting a null value removes the key, so fields that are null are left out of
     * the result.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("packageOrder", packageOrder);
            object.put("slotOrder", slotOrder);
            object.put("type", type);
            object.put("tag", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
