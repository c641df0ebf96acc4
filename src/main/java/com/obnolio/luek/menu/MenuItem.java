/*
 * Holds the display data for one menu entry, copied once from a parsed Info when it is built, plus
 * either an icon bitmap or an icon path. Each constructor seeds a current and a base copy of its
 * icon with the same value. The setters can then change the current icon without touching the
 * base, or the other way round.
 */
package com.obnolio.luek.menu;

import android.graphics.Bitmap;

import com.obnolio.luek.model.Info;

import java.util.ArrayList;
import java.util.List;

public class MenuItem {

    private String title;
    private String subTitle;
    private String path;
    private Bitmap baseIcon;
    private Bitmap icon;
    private String baseIconPath;
    private String iconPath;
    private Integer controllerType;
    private String alphaSort;
    private boolean isAnimate;
    private List<String> androidIdentifierList;

    /**
     * Bitmap variant: icon and baseIcon share the given bitmap while both path fields stay null; a
     * null info throws NullPointerException at the first getter call.
     */
    public MenuItem(Bitmap icon, String path, Info info) {
        this.icon = icon;
        this.baseIcon = icon;
        this.path = path;
        this.title = info.getTitle();
        this.subTitle = info.getSubTitle();
        this.controllerType = info.getControllerType();
        this.alphaSort = info.getAlphaSort();
        // Starts empty; the Info's own identifier list is not copied here and can only be swapped
        // in through the setter.
        this.androidIdentifierList = new ArrayList<String>();
    }

    /**
     * Path variant, used by ImageListItem: iconPath and baseIconPath start equal and both bitmap
     * fields stay null.
     */
    public MenuItem(String icon, String path, Info info) {
        this.iconPath = icon;
        this.baseIconPath = icon;
        this.path = path;
        this.title = info.getTitle();
        this.subTitle = info.getSubTitle();
        this.controllerType = info.getControllerType();
        this.alphaSort= info.getAlphaSort();
        this.androidIdentifierList = new ArrayList<String>();
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getControllerType() { return controllerType; }

    public String getAlphaSort() { return alphaSort; }

    /**
     * Returns the bare title, which is null when the Info had none.
     */
    @Override
    public String toString() {
        return title;
    }

    public List<String> getAndroidIdentifierList() { return androidIdentifierList; }

    public void setAndroidIdentifierList(List<String> androidIdentifierList) { this.androidIdentifierList = androidIdentifierList; }

    public Bitmap getBaseIcon() { return baseIcon; }

    public void setBaseIcon(Bitmap baseIcon) { this.baseIcon = baseIcon; }

    public boolean getIsAnimate() { return isAnimate; }

    public void setIsAnimate(boolean isAnimate) { this.isAnimate = isAnimate; }

    public String getBaseIconPath() { return baseIconPath; }

    public void setBaseIconPath(String iconPath) { this.baseIconPath = iconPath; }

    public String getIconPath() { return iconPath; }

    public void setIconPath(String iconPath) { this.iconPath = iconPath; }
}
