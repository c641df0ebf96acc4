/*
 * Parses one JSON description of a content entry into a serializable set of settings that callers
 * then read through getters. Either constructor hands the object to init, which fills a field only
 * when its key is present, so absent keys keep the defaults declared on the fields. Entries can
 * nest: the "list" key turns each child object into its own Info through the same parsing. A
 * JSONException anywhere in init stops parsing at that key and nulls the title, which together
 * with a missing list makes isEmpty report true.
 */
package com.obnolio.luek.model;

import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import luek.yins.updater.support.JsonReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Info implements Serializable {

    private static final String TAG = "Info";

    private static final long serialVersionUID = -1520604191687862152L;

    /**
     * Defaults to -1 when the JSON gives no controllerType; permissions uses the same -1 default.
     */
    private int controllerType = -1;
    private boolean newPackage = false;
    private String source = null;
    private String title = null;
    private String subTitle = null;
    private String description = null;
    private String background = null;
    private String icon = null;
    private String header = null;
    private String informationFile = null;
    private boolean scale = false;
    private List<Info> list = null;
    private int permissions = -1;
    private double timeStart = 0;
    private double timeEnd = 0;
    /**
     * Empty string rather than null when no category is given, unlike the other text fields.
     */
    private String category = "";
    /**
     * Packed ARGB colour from Color.rgb, or 0 (fully transparent black) when no "color" key is
     * given.
     */
    private int color = 0;
    private String textColor = null;
    private String content = null;
    private String location = null;
    private double topMargin = 0;
    private String times = null;
    private String modelClass = null;
    private String listIconKey = null;
    private String listIdKey = null;
    private String listTitleKey = null;
    /**
     * Search stays on unless the JSON sets listSearch to some integer other than 1.
     */
    private boolean listSearch = true;
    // kept as JSON text, since JSONArray is not serializable
    private String tasks = null;
    private int tilesCount = 0;
    private int rows = 0;
    private int columns = 0;
    private int tilesToDisplay = 0;
    /**
     * Both shuffle flags default to true and are switched off only by an explicit false.
     */
    private boolean shuffleQuestions = true;
    private boolean shuffleAnswers = true;
    private int iconHintX = 0;
    private int iconHintY = 0;
    /**
     * With neither validFrom nor validTill given, the range runs from 0 up to Long.MAX_VALUE.
     */
    private long validFrom = 0;
    private long validTill = Long.MAX_VALUE;
    private ArrayList<String> groupList = new ArrayList<String>();
    /**
     * Filled in init with the values of "androidIdentifier", or with the single entry "free" when
     * that key is absent.
     */
    private ArrayList<String> androidIdentifierList = new ArrayList<String>();

    private ArrayList<Vocabulary> vocabularyArrayList = new ArrayList<Vocabulary>();
    private String alphaSort;


    //Countdown Quiz
    private String buttonLeftText;
    private String buttonRightText;
    /**
     * Each button has two colours, A and B, both parsed from the "buttons" string.
     */
    private int buttonLeftColorA;
    private int buttonRightColorA;
    private int buttonLeftColorB;
    private int buttonRightColorB;
    /**
     * Raw list of CountdownElement objects built from the "answers" string; null when that key is
     * absent.
     */
    private LinkedList answers;
    private String question;
    private int answersCount;
    private int speed;
    private int time;
    private String[] tiles;
    private int tilesCountSuche;
    private int tilesCountLaufband;

    /**
     * Reads the file through JsonReader; if that yields null, every field keeps its default, title
     * and list stay null and isEmpty returns true.
     */
    public Info(String fileName) {
        JSONObject informationJson = new JsonReader(new File(fileName)).getJson();
        if (informationJson == null) return;
        init(informationJson);
    }

    /**
     * A null object leaves the same all-default state as an unreadable file.
     */
    public Info(JSONObject informationJson) {
        if (informationJson == null) return;
        init(informationJson);
    }

    /**
     * Keys are read in this fixed order, and the order matters on failure: fields assigned before
     * a failing key stay set, later ones keep their defaults. Only JSONException is caught here; a
     * ClassCastException from the Integer casts or a NumberFormatException from parseInt leaves
     * the constructor instead.
     */
    private void init(JSONObject informationJson) {
        try {
            if(informationJson.has("listIconKey")) listIconKey = informationJson.getString("listIconKey");
            if(informationJson.has("listIdKey")) listIdKey = informationJson.getString("listIdKey");
            if(informationJson.has("listTitleKey")) listTitleKey = informationJson.getString("listTitleKey");
            if(informationJson.has("location")) location = informationJson.getString("location");
            if(informationJson.has("modelClass")) modelClass = informationJson.getString("modelClass");
            if(informationJson.has("informationFile")) informationFile = informationJson.getString("informationFile");
            // Expects a nested object such as {"r":255,"g":128,"b":0}, which Color.rgb packs with
            // full alpha into 0xFFFF8000.
            if(informationJson.has("color")) color = Color.rgb(informationJson.getJSONObject("color").getInt("r"), informationJson.getJSONObject("color").getInt("g"), informationJson.getJSONObject("color").getInt("b"));
            if(informationJson.has("content")) content = informationJson.getString("content");
            if(informationJson.has("source")) source = informationJson.getString("source");
            if(informationJson.has("icon")) icon = informationJson.getString("icon");
            if(informationJson.has("header")) header = informationJson.getString("header");
            if(informationJson.has("title")) title = informationJson.getString("title");
            if(informationJson.has("subTitle")) subTitle = informationJson.getString("subTitle");
            if(informationJson.has("category")) category = informationJson.getString("category");
            if(informationJson.has("description")) description = informationJson.getString("description");
            if(informationJson.has("background")) background = informationJson.getString("background");
            // This cast and the ones below need a JSON integer: 3 works, while "3" or 3.5 fails
            // the cast.
            if(informationJson.has("controllerType")) controllerType = (Integer) informationJson.get("controllerType");
            if(informationJson.has("tilesCount")) tilesCount = (Integer) informationJson.get("tilesCount");
            if(informationJson.has("rows")) rows = (Integer) informationJson.get("rows");
            if(informationJson.has("columns")) columns = (Integer) informationJson.get("columns");
            if(informationJson.has("tilesToDisplay")) tilesToDisplay = (Integer) informationJson.get("tilesToDisplay");
            if(informationJson.has("shuffleAnswers")) shuffleAnswers = informationJson.getBoolean("shuffleAnswers");
            if(informationJson.has("shuffleQuestions")) shuffleQuestions = informationJson.getBoolean("shuffleQuestions");
            if(informationJson.has("tasks")) tasks = informationJson.getJSONArray("tasks").toString();
            if(informationJson.has("newPackage")) newPackage = informationJson.getBoolean("newPackage");
            if(informationJson.has("iconHintX")) iconHintX = (Integer) informationJson.get("iconHintX");
            if(informationJson.has("iconHintY")) iconHintY = (Integer) informationJson.get("iconHintY");
            if(informationJson.has("permissions")) permissions = (Integer) informationJson.get("permissions");
            // Each child is parsed by its own Info, so a JSONException inside a child nulls only
            // that child's title; an element that is not an object fails getJSONObject and stops
            // the parent's parse.
            if(informationJson.has("list")) {
                list = new ArrayList<Info>();
                JSONArray listJson = informationJson.getJSONArray("list");
                for (int i = 0; i < listJson.length(); i++) {
                    list.add(new Info(listJson.getJSONObject(i)));
                }
            }
            // bScale and listSearch are integer flags: 1 means true, any other integer false.
            if(informationJson.has("bScale")) scale = informationJson.getInt("bScale") == 1;
            if(informationJson.has("listSearch")) listSearch = informationJson.getInt("listSearch") == 1;
            if(informationJson.has("timeEnd")) timeEnd = informationJson.getDouble("timeEnd");
            if(informationJson.has("timeStart")) timeStart = informationJson.getDouble("timeStart");
            if(informationJson.has("validFrom")) validFrom = informationJson.getLong("validFrom");
            if(informationJson.has("validTill")) validTill = informationJson.getLong("validTill");
            // times, margin-top and text-color go through setters that only store the value; the
            // text colour stays a raw string, not converted like color.
            if(informationJson.has("times")) { setTimes(informationJson.getString("times")); }
            if(informationJson.has("margin-top")) { setTopMargin(informationJson.getDouble("margin-top")); }
            if(informationJson.has("text-color")) { setTextColor(informationJson.getString("text-color")); }


            //Countdown Quiz
            if(informationJson.has("buttons")) {
                // Format is "Left:r,g,b:r,g,b;Right:r,g,b:r,g,b". For
                // "Ja:0,128,0:0,255,0;Nein:128,0,0:255,0,0" the left button gets text "Ja", colour
                // A rgb(0,128,0) and colour B rgb(0,255,0), and the right gets "Nein",
                // rgb(128,0,0) and rgb(255,0,0).
                String buttons = informationJson.getString("buttons");
                String btnLeft = buttons.split(";")[0];
                String btnRight = buttons.split(";")[1];
                setButtonLeftText(btnLeft.split(":")[0]);
                setButtonRightText(btnRight.split(":")[0]);
                setButtonLeftColorA(Color.rgb(Integer.parseInt(btnLeft.split(":")[1].split(",")[0]), Integer.parseInt(btnLeft.split(":")[1].split(",")[1]), Integer.parseInt(btnLeft.split(":")[1].split(",")[2])));
                setButtonRightColorA(Color.rgb(Integer.parseInt(btnRight.split(":")[1].split(",")[0]), Integer.parseInt(btnRight.split(":")[1].split(",")[1]), Integer.parseInt(btnRight.split(":")[1].split(",")[2])));
                setButtonLeftColorB(Color.rgb(Integer.parseInt(btnLeft.split(":")[2].split(",")[0]), Integer.parseInt(btnLeft.split(":")[2].split(",")[1]), Integer.parseInt(btnLeft.split(":")[2].split(",")[2])));
                setButtonRightColorB(Color.rgb(Integer.parseInt(btnRight.split(":")[2].split(",")[0]), Integer.parseInt(btnRight.split(":")[2].split(",")[1]), Integer.parseInt(btnRight.split(":")[2].split(",")[2])));
            }

            if(informationJson.has("question")) {
                setQuestion(informationJson.getString("question"));
            }

            if(informationJson.has("answers")) {
                answers = new LinkedList();
                String answersText = informationJson.getString("answers");
                // Comma-separated parts; "ja:1,nein:0,hund.png:1" yields three elements, the
                // second marked wrong and the third marked as an image rather than text.
                String[] split = answersText.split(",");
                for (String answerPart: split) {
                    try {
                        //Antwortteil im Format Text:0/1, z. B. ja:0
                        String[] strings = answerPart.split(":");
                        Boolean correct = true; // ja
                        Boolean text = true; // Text
                        // Only the exact "0" marks a wrong answer; "1" or any other value counts
                        // as correct.
                        if (strings[1].equalsIgnoreCase("0")) correct = false; // Wenn nein dann korrigieren
                        // Compares only the segment after the first dot, so "hund.png" and
                        // "hund.PNG" become images while "hund" stays text.
                        if (strings[0].split("\\.").length>=2 && strings[0].split("\\.")[1].equalsIgnoreCase("png")) { //Bild
                            text = false;
                        }

                        CountdownElement tmp = new CountdownElement(strings[0], correct, text, null);
                        answers.add(tmp);
                    } catch (ArrayIndexOutOfBoundsException e) {
                       Log.e(TAG, "could not parse answer part "+answerPart);
                       e.printStackTrace();
                    }
                }
            }

            // These counts are read as strings and then parsed, so both 5 and "5" in the JSON give
            // 5.
            if(informationJson.has("answersCount"))
                setAnswersCount(Integer.parseInt(informationJson.getString("answersCount")));

            if(informationJson.has("time"))
                setTime(Integer.parseInt(informationJson.getString("time")));

            if(informationJson.has("speed"))
                setSpeed(Integer.parseInt(informationJson.getString("speed")));

            if(informationJson.has("tiles")) {
                // Split on bare commas without trimming, so "a, b" yields "a" and " b".
                tiles = informationJson.getString("tiles").split(","); //TODO Array auf vorhandene Tiles prüfen
            }

            if(informationJson.has("tilesCountSuche"))
                setTilesCountSuche(Integer.parseInt(informationJson.getString("tilesCountSuche")));

            if(informationJson.has("tilesCountLaufband"))
                setTilesCountLaufband(Integer.parseInt(informationJson.getString("tilesCountLaufband")));

            if(informationJson.has("alphaSort"))
                alphaSort = informationJson.getString("alphaSort");

            //Ohne Angabe gilt der Eintrag als "free"
            if(informationJson.has("androidIdentifier")) {
                // An empty array leaves the list empty, unlike a missing key; each element is
                // stored through toString, so the number 7 becomes "7".
                JSONArray listJson = informationJson.getJSONArray("androidIdentifier");
                if (listJson != null) {
                    for (int i = 0; i < listJson.length(); i++) {
                        androidIdentifierList.add(listJson.get(i).toString());
                    }
                }
            } else {
                androidIdentifierList.add("free");
            }

            // Group names are appended as strings; without the key the list stays empty.
            if(informationJson.has("group")) {
                JSONArray listJson = informationJson.getJSONArray("group");
                if (listJson != null) {
                    for (int i = 0; i < listJson.length(); i++) {
                        groupList.add(listJson.get(i).toString());
                    }
                }
            }

            //Vokabeln
            if(informationJson.has("vocabularies")) {
                JSONArray jsonArray = informationJson.getJSONArray("vocabularies");
                if(jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element must be a JSON object; Vocabulary parses it and swallows
                        // its own missing-key errors.
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        vocabularyArrayList.add(new Vocabulary(obj));
                    }
                }
            }

        } catch (JSONException e) {
            // Nulling the title marks a failed parse for isEmpty, though a list parsed before the
            // failure still keeps isEmpty false.
            title = null;
            Log.wtf(TAG, e.getMessage());
        }
    }

    public boolean isNewPackage() {
        return newPackage;
    }

    /**
     * Parses the stored text anew on each call and returns a fresh array the caller may change
     * freely; null when no tasks key was given.
     */
    public JSONArray getTasks() throws JSONException {
        return tasks == null ? null : new JSONArray(tasks);
    }

    public boolean shuffleQuestions() {
        return shuffleQuestions;
    }

    public boolean shuffleAnswers() {
        return shuffleAnswers;
    }

    public int getIconHintX() {
        return iconHintX;
    }

    public int getIconHintY() {
        return iconHintY;
    }

    public String getListIconKey() {
        return listIconKey;
    }

    public String getListTitleKey() {
        return listTitleKey;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getListIdKey() {
        return listIdKey;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    /**
     * True for a missing or failed source and for JSON that has neither a title nor a list.
     */
    public boolean isEmpty() {
        return title == null && list == null;
    }

    public int getControllerType() {
        return controllerType;
    }

    public String getSource() {
        return source;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isScale() {
        return scale;
    }

    /**
     * Null, not an empty list, when the JSON had no "list" key.
     */
    public List<Info> getList() {
        return list;
    }

    public String getBackground() {
        return background;
    }

    public double getTimeStart() {
        return timeStart;
    }

    public double getTimeEnd() {
        return timeEnd;
    }

    public int getColor() {
        return color;
    }

    public String getContent() { return  content;}

    public String getLocation() {return location;}

    public int getTilesCount() { return tilesCount; }

    public int getRows() { return rows; }

    public int getColumns() { return columns; }

    public int getTilesToDisplay() { return tilesToDisplay; }

    public int getPermissions() {
        return permissions;
    }

    public long getValidFrom() {
        return validFrom;
    }

    public long getValidTill() {
        return validTill;
    }

    public String getHeader() {
        return header;
    }

    public double getTopMargin() { return topMargin; }

    public boolean isListSearch() { return listSearch; }

    public void setTopMargin(double v) { topMargin = v; }

    public String getTimes() { return times; }

    public String getModelClass() { return modelClass; }

    public void setTimes(String s) { times = s; }

    public String getTextColor() { return textColor; }

    public void setTextColor(String s) { textColor = s; }

    /**
     * init uses these setters for the countdown quiz fields; each one only stores its argument.
     */
    public void setButtonLeftColorA(int i) {this.buttonLeftColorA = i;}
    public void setButtonLeftColorB(int i) {this.buttonLeftColorB = i;}
    public void setButtonRightColorA(int i) {this.buttonRightColorA = i;}
    public void setButtonRightColorB(int i) {this.buttonRightColorB = i;}

    public void setButtonLeftText(String text) {this.buttonLeftText = text;}
    public void setButtonRightText(String text) {this.buttonRightText = text;}

    public int getButtonLeftColorA() {return buttonLeftColorA;}
    public int getButtonLeftColorB() {return buttonLeftColorB;}
    public int getButtonRightColorA() {return buttonRightColorA;}
    public int getButtonRightColorB() {return buttonRightColorB;}

    public String getButtonLeftText() {return buttonLeftText;}
    public String getButtonRightText() {return buttonRightText;}

    public LinkedList getAnswers() {
        return answers;
    }
    public void setAnswers(LinkedList answers) {
        this.answers = answers;
    }

    public String getQuestion() {
        return question;
    }
    public void setQuestion(String question) {
        this.question = question;
    }

    public int getAnswersCount() {
        return answersCount;
    }
    public void setAnswersCount(int count) {
        this.answersCount = count;
    }

    public int getSpeed() {
        return speed;
    }
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getTime() {
        return time;
    }
    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Null when no tiles key was given.
     */
    public String[] getTiles() {
        return tiles;
    }
    public void setTiles(String[] tiles) {
        this.tiles = tiles;
    }

    public int getTilesCountSuche() {
        return tilesCountSuche;
    }
    public void setTilesCountSuche(int tilesCountSuche) {
        this.tilesCountSuche = tilesCountSuche;
    }

    public int getTilesCountLaufband() {
        return tilesCountLaufband;
    }
    public void setTilesCountLaufband(int tilesCountLaufband) {
        this.tilesCountLaufband = tilesCountLaufband;
    }

    public String getInformationFile() {
        return informationFile;
    }

    public String getAlphaSort() { return alphaSort; }

    /**
     * This getter and the two below return the live lists, so changes made through them alter this
     * Info.
     */
    public ArrayList<String> getAndroidIdentifierList() { return androidIdentifierList; }

    public ArrayList<Vocabulary> getVocabularyArrayList() { return vocabularyArrayList; }

    public ArrayList<String> getGroupList() { return groupList; }
}
