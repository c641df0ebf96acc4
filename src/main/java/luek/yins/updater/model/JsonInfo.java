/*
 * Parses a task info JSON object, read from a file path or passed in already parsed, into a title
 * and a list of purchase identifiers.
 */
package luek.yins.updater.model;

import java.io.File;
import java.util.ArrayList;

import luek.yins.updater.support.JsonReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonInfo {

    /**
     * Stays empty when the JSON can't be read, and holds the single entry "free" when the object
     * has no androidIdentifier key.
     */
    private ArrayList<String> androidIdentifierList = new ArrayList<String>();
    String title;

    public JsonInfo(String infoPath) {
        final JsonReader infoReader = new JsonReader(new File(infoPath));
        JSONObject infoJsonObject = infoReader.getJson();
        if (infoJsonObject == null) {
            return;
        }
        init(infoJsonObject);
    }

    public JsonInfo(JSONObject obj) {
        if (obj == null) {
            return;
        }
        init(obj);
    }

    /**
     * Any exception while reading keys is swallowed, keeping whatever was added before it, such as
     * the first identifiers of a partly read array. Each array element is stored through toString.
     */
    private void init(JSONObject infoJsonObject) {
        try {
            if(infoJsonObject.has("title")){
                title=infoJsonObject.getString("title");
            }
            if (infoJsonObject.has("androidIdentifier")) {
                JSONArray jsonArray = infoJsonObject.getJSONArray("androidIdentifier");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        androidIdentifierList.add(jsonArray.get(i).toString());
                    }
                }
            } else {
                androidIdentifierList.add("free");
            }
        } catch (Exception e) {
        }
    }

    public String getTitle(){
        return title;
    }

    public ArrayList<String> getAndroidIdentifierList() {
        return androidIdentifierList;
    }
}
