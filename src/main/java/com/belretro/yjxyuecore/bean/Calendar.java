/*
 * Maps a stored integer code to a calendar kind and to its label string resource: code 1 selects
 * lunar, code 2 selects Gregorian, and any other code falls back to Gregorian in both lookups.
 */
package com.belretro.yjxyuecore.bean;

import com.belretro.yjxyuecore.R;

public enum Calendar {
    LUNAR(1), GREGORIAN(2);

    private int type;

    private Calendar(int type){
        this.type = type;
    }

    public int getType(){
        return type;
    }

    public void setType(int type){
        this.type = type;
    }

    public int getStringId(){
        return type == Calendar.LUNAR.type ? R.string.timetype_lunar : type == Calendar.GREGORIAN.type ? R.string.timetype_gregorian : R.string.timetype_gregorian;
    }

    public static Calendar getCalendar(int type){
        return  type == Calendar.LUNAR.type ? Calendar.LUNAR : type == Calendar.GREGORIAN.type ? Calendar.GREGORIAN : Calendar.GREGORIAN;
    }

}
