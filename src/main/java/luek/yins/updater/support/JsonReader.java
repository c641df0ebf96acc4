/*
 * Wraps a JSONObject parsed from a file or from a string. A read or parse failure leaves it null,
 * so callers must check getJson before relying on the data.
 */
package luek.yins.updater.support;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader {
    private JSONObject json;

    /**
     * Lines are joined without newlines, which JSON tolerates because newlines are only whitespace
     * between tokens. Bytes are decoded with the platform default charset, and read or parse
     * errors are swallowed.
     */
    public JsonReader(File file) {
        json = null;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new BufferedInputStream(new FileInputStream(file))));
            StringBuilder builder = new StringBuilder();
            String line;

            // Read file contents
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            json = new JSONObject(builder.toString());
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Unlike the file constructor, this one prints the stack trace of a parse error.
     */
    public JsonReader(String content) {
        json = null;
        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Expects name to hold an array of objects, each with an "n" string; [{"n":"a"},{"n":"b"}]
     * gives {"a","b"}. An element that isn't an object throws ClassCastException, and json must be
     * non-null.
     */
    public String[] getStringArray(String name) throws JSONException {
        List<String> list = new ArrayList<String>();
        JSONArray array = json.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = (JSONObject) array.get(i);
            list.add(jsonObject.getString("n"));
        }
        return list.toArray(new String[list.size()]);
    }

    public void close() {

    }

}
