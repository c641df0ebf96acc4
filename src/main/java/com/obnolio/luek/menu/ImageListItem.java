/*
 * Menu entry built from an icon path rather than a bitmap, which also carries two more image paths
 * for an active and a passive look, each returned unchanged.
 */
package com.obnolio.luek.menu;

import com.obnolio.luek.model.Info;

public class ImageListItem extends MenuItem {

    private String iconActive;
    private String iconPassive;

    public ImageListItem(String icon, String iconActive, String iconPassive, String path, Info info) {
        super(icon, path, info);
        this.iconActive = iconActive;
        this.iconPassive = iconPassive;
    }

    public String getIconPassive() {
        return iconPassive;
    }

    public String getIconActive() {
        return iconActive;
    }
}
