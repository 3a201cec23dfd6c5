/*
 * Holds a list of frame tags and converts it to and from a JSON object whose frameTagList key
 * holds an array.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameTagList {

    public List<FrameTag> frameTags = new ArrayList<FrameTag>();

    public FrameTagList() {
    }

    /**
     * A missing or non-array frameTagList key gives an empty list, and invalid outer JSON gives
     * null.
     */
    public static FrameTagList fromJson(String frameTagListJson) {
        FrameTagList frameTagList = new FrameTagList();
        try {
            JSONObject object = new JSONObject(frameTagListJson);
            JSONArray array = object.optJSONArray("frameTagList");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Each element is read as a string and parsed on its own, so a bad element
                    // adds a null entry and the rest of the list still loads.
                    frameTagList.frameTags.add(FrameTag.fromJson(array.getString(i)));
                }
            }
        } catch (Exception e) {
            frameTagList = null;
        }
        return frameTagList;
    }

    public List<FrameTag> getFrameTags() {
        return frameTags;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < frameTags.size(); i++) {
                // Null entries, such as those left by bad elements on load, are skipped on output.
                if (frameTags.get(i) != null) {
                    array.put(frameTags.get(i).toJson());
                }
            }
            object.put("frameTagList", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
