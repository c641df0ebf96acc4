package com.obnolio.luek.model;

import android.graphics.Bitmap;
import android.view.View;

import java.io.Serializable;

/**
 * One answer of the countdown quiz: a text or a picture tile, whether it belongs to the left
 * button (correct) or the right one, and the view that shows it.
 */
public class CountdownElement implements Serializable {

    private String value;
    /**
     * Boxed, so correct and isString may be null; unboxing such a value throws.
     */
    private Boolean correct;
    private Boolean isString;
    /**
     * View and bitmap are transient: after deserialization both are null, and only the view can be
     * set again.
     */
    private transient View view;
    private transient Bitmap bitmap;

    public CountdownElement(String value, Boolean correct, Boolean isString, View view) {
        this(value, correct, isString, view, null);
    }

    public CountdownElement(String value, Boolean correct, Boolean isString, View view, Bitmap bitmap) {
        this.value = value;
        this.correct = correct;
        this.isString = isString;
        this.view = view;
        this.bitmap = bitmap;
    }

    public String getValue() {
        return value;
    }

    public Boolean getCorrect() {
        return correct;
    }

    public Boolean getIsString() {
        return isString;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
