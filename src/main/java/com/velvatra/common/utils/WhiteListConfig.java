/*
 * Loads a bucket whitelist from an XML asset into two static structures: an array of entries in
 * document order and a map keyed by the hash code of each lowercased entry text. The experiment
 * switch picks the asset once, at class load. The singleton's constructor triggers loading, so the
 * first getInstance call reads the asset. parseWhiteBuckets refills urlHashMap each time it runs
 * and returns the array, which the constructor stores in whiteBuckets.
 */
package com.velvatra.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.common.MyApplication;

import experiment.ExperimentSwitch;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WhiteListConfig {
    public static final String configFileName;
    /**
     * Shared by all callers and cleared and refilled in place on each parse, so a reference
     * obtained from getUrlHashMap sees the new contents.
     */
    public static HashMap<Integer, OrderedData> urlHashMap;
    public static OrderedData[] whiteBuckets;
    public Context context;

    /**
     * The JVM creates the instance through class initialization, the first time getInstance reads
     * INSTANCE.
     */
    public abstract static class SingletonHolder {
        public static WhiteListConfig INSTANCE = new WhiteListConfig();

        public static WhiteListConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }

    static {
        boolean isExperimentEnabled = ExperimentSwitch.isExperimentEnabled();
        configFileName = isExperimentEnabled ? "default_white_bucket_lists_config_exp.xml" : "default_white_bucket_lists_config.xml";
    }

    public WhiteListConfig() {
        this.context = MyApplication.getContext();
        whiteBuckets = loadWhiteBuckets(this.context);
    }

    /**
     * Returns -99 both for null text and for text that is not a decimal int, so callers cannot
     * tell those cases apart from a real -99.
     */
    public static int parseIntOrDefault(String text) {
        int parseInt = -99;
        if (text != null) {
            try {
                parseInt = Integer.parseInt(text);
            } catch (NumberFormatException unused) {
                FileManagerLog.verboseWithTag("WhiteList",
                    "[parserInt]xml wrong!");
            }
        }
        return parseInt;
    }

    public HashMap<Integer, OrderedData> getUrlHashMap() {
        return urlHashMap;
    }

    public static WhiteListConfig getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Returns null if the asset cannot be opened or parsed, or if it holds no entries. The stream
     * is closed whenever it was opened.
     */
    public static OrderedData[] loadWhiteBuckets(Context context) {
        OrderedData[] parseWhiteBuckets = null;
        InputStream open = null;
        try {
            open = context.getAssets().open(configFileName);
            if (open != null) {
                parseWhiteBuckets = parseWhiteBuckets(open);
            }
        } catch (XmlPullParserException e) {
            FileManagerLog.errorWithTag("WhiteList",
                e.getMessage());
        } catch (IOException e2) {
            FileManagerLog.errorWithTag("WhiteList",
                e2.getMessage());
        } finally {
            if (open != null) {
                try {
                    open.close();
                } catch (IOException e3) {
                    FileManagerLog.errorWithTag("WhiteList",
                        e3.getMessage());
                }
            }
        }
        return parseWhiteBuckets;
    }

    public static OrderedData[] parseWhiteBuckets(InputStream inputStream)
        throws IOException, XmlPullParserException {
        XmlPullParser newPullParser = XmlPullParserFactory.newInstance().newPullParser();
        newPullParser.setInput(inputStream, "UTF-8");
        // Moves to the root start tag, so the loop begins there and a root element named whiteset
        // is processed too.
        newPullParser.nextTag();
        ArrayList arrayList = new ArrayList();
        HashMap<Integer, OrderedData> hashMap = new HashMap<>();
        for (int eventType = newPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = newPullParser.next()) {
            String name = newPullParser.getName();
            // A whiteset element matches here in any letter case, while the inner checks compare
            // names exactly.
            if (!(name == null || !"whiteset".equals(name.toLowerCase()))) {
                int parseIntOrDefault = parseIntOrDefault(newPullParser.getAttributeValue(null,
                    "order"));
                // A missing or invalid order attribute gives order -1.
                if (parseIntOrDefault == -99) {
                    parseIntOrDefault = -1;
                }
                int next = newPullParser.next();
                // Consumes events until the end of this whiteset or the start of another one. Each
                // non-empty seturl text becomes one entry carrying the set's order.
                while (next != XmlPullParser.END_DOCUMENT) {
                    if (XmlPullParser.START_TAG == next) {
                        String name2 = newPullParser.getName();
                        if ("seturl".equals(name2)) {
                            String nextText = newPullParser.nextText();
                            // Empty entries are skipped; the parser is already past the element.
                            if (!TextUtils.isEmpty(nextText)) {
                                OrderedData orderedData = new OrderedData(nextText,
                                    parseIntOrDefault);
                                // Entries whose lowercased texts are equal share a key, so the
                                // later one wins in the map while both stay in the list.
                                hashMap.put(nextText.toLowerCase().hashCode(), orderedData);
                                arrayList.add(orderedData);
                            }
                        } else if ("whiteset".equals(name2)) {
                            break;
                        }
                    } else if (XmlPullParser.END_TAG == next && "whiteset".equals(newPullParser.getName())) {
                        break;
                    }
                    next = newPullParser.next();
                }
                // Reaching the document end inside a set also ends the outer loop.
                if (next == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        // The map is updated even when no entries were found, which leaves it empty.
        HashMap<Integer, OrderedData> hashMap2 = urlHashMap;
        if (hashMap2 != null) {
            hashMap2.clear();
        } else {
            urlHashMap = new HashMap<>();
        }
        urlHashMap.putAll(hashMap);
        if (arrayList.size() > 0) {
            return (OrderedData[]) arrayList.toArray(new OrderedData[0]);
        }
        FileManagerLog.debugWithTag("WhiteList", "[parserWhiteFilterBlock]parse xml, but get 0 item!");
        return null;
    }
}
