/*
 * One vocabulary entry parsed from JSON: an English word, a German word and its article, a sound
 * path, and an image that is set only afterwards.
 */
package com.obnolio.luek.model;

import android.graphics.Bitmap;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Vocabulary implements Serializable {
    String englishWord;
    String germanWord;
    String germanArticle;
    /**
     * Transient, so a deserialized Vocabulary has a null image until setImage is called again.
     */
    transient Bitmap image;
    String soundPath;

    /**
     * Keys are read in order; a missing one prints the stack trace and leaves its own field and
     * every later field null, without throwing.
     */
    public Vocabulary(JSONObject vocabularyJson) {
        try {
            this.englishWord = vocabularyJson.getString("wordEnglish");
            this.germanWord = vocabularyJson.getString("wordGerman");
            this.germanArticle = vocabularyJson.getString("article");
            this.soundPath = vocabularyJson.getString("soundPath");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getEnglishWord() {
        return englishWord;
    }

    public String getGermanWord() {
        return germanWord;
    }

    public String getGermanArticle() {
        return germanArticle;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getSoundPath() {
        return soundPath;
    }
}
