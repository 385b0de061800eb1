/*
 * Maps an integer code to a font size choice, to its label string and to its dimension resource.
 * Codes 1, 2 and 3 select small, normal and big, and all three lookups fall back to normal for any
 * unknown code.
 */
package com.belretro.yjxyuecore.bean;

import com.belretro.yjxyuecore.R;

public enum FontSize {
    SMALL(1), NORMAL(2), BIG(3);

    private int type;

    private FontSize(int type){
        this.type = type;
    }

    public int getType(){
        return type;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getStringId(){
        return type == FontSize.SMALL.type ? R.string.fontsize_small : type == FontSize.NORMAL.type ? R.string.fontsize_normal : type == FontSize.BIG.type ? R.string.fontsize_big : R.string.fontsize_normal;
    }

    /**
     * Example: getFontSize(7) returns NORMAL, and NORMAL then resolves to the normal label and the
     * normal dimension.
     */
    public static FontSize getFontSize(int type){
        return  type == FontSize.SMALL.type ? FontSize.SMALL : type == FontSize.NORMAL.type ? FontSize.NORMAL : type == FontSize.BIG.type ? FontSize.BIG : FontSize.NORMAL;
    }

    public int getFontSizeResId(){
        return type == FontSize.SMALL.type ? R.dimen.fontsize_small : type == FontSize.NORMAL.type ? R.dimen.fontsize_normal : type == FontSize.BIG.type ? R.dimen.fontsize_big : R.dimen.fontsize_normal;
    }

}
