/*
 * Holds display and sound preferences: font size, sound range, calendar type, background image
 * name and an open flag. updateToLocal writes them to the logged-in user's SharedPreferences under
 * setting_ keys. The comparison methods let a caller tell which parts changed between two
 * settings.
 */
package com.belretro.yjxyuetv.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.belretro.yjxyuecore.bean.Calendar;
import com.belretro.yjxyuecore.bean.FontSize;
import com.belretro.yjxyuetv.LoginUserInfo;

public class Setting {
	private FontSize fontSize;
	private int minSoundSize;
	private int maxSoundSize;
	private Calendar calendar;
	private String bgImageName;
	private boolean isOpen;
	
	public FontSize getFontSize() {
		return fontSize;
	}
	public void setFontSize(FontSize fontSize) {
		this.fontSize = fontSize;
	}
	public int getMinSoundSize() {
		return minSoundSize;
	}
	public void setMinSoundSize(int minSoundSize) {
		this.minSoundSize = minSoundSize;
	}
	public int getMaxSoundSize() {
		return maxSoundSize;
	}
	public void setMaxSoundSize(int maxSoundSize) {
		this.maxSoundSize = maxSoundSize;
	}
	public Calendar getCalendar() {
		return calendar;
	}
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}
	public String getBgImageName() {
		return bgImageName;
	}
	public void setBgImageName(String bgImageName) {
		this.bgImageName = bgImageName;
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	public void updateToLocal(Context context){
		SharedPreferences shp = LoginUserInfo.getPreferences(context);
		SharedPreferences.Editor editor = shp.edit();
		// fontSize and calendar must be non-null here, since only their type ints are saved.
		editor.putInt("setting_fontsize", fontSize.getType());
		editor.putInt("setting_toastsoundsize_min", minSoundSize);
		editor.putInt("setting_toastsoundsize_max", maxSoundSize);
		editor.putInt("setting_timetype", calendar.getType());
		editor.putString("setting_bgimage",bgImageName);
		// Saved as the string "true" or "false" rather than as a boolean, so a reader must parse
		// the string. commit writes synchronously and its result is ignored.
		editor.putString("setting_isOpen", String.valueOf(isOpen));
		editor.commit();
	}
	public boolean isFontOrTimeChange(Setting setting){
		// FontSize and Calendar are compared by reference, not by content.
		return fontSize!=setting.getFontSize()||calendar!=setting.getCalendar();
	}
	public boolean isBgImageChange(Setting setting){
		// bgImageName on this instance must be non-null; a null name on the other setting counts
		// as a change.
		return !bgImageName.equals(setting.getBgImageName());
	}
	@Override
	public boolean equals(Object obj){
		boolean isEquals = false;
		if(obj instanceof Setting){
			Setting other = (Setting) obj;
			// All six fields must match, with bgImageName compared by content and fontSize and
			// calendar by reference; this object's bgImageName must be non-null.
			isEquals = fontSize==other.getFontSize()&&minSoundSize==other.getMinSoundSize()&&maxSoundSize==other.getMaxSoundSize()
					&&calendar==other.getCalendar()&&bgImageName.equals(other.getBgImageName())&&isOpen==other.isOpen();
		}
		
		return isEquals;
	}
	@Override
	public String toString() {
		return "Setting [fontSize=" + fontSize + ", minSoundSize="
				+ minSoundSize + ", maxSoundSize=" + maxSoundSize
				+ ", calendar=" + calendar + ", bgImageName=" + bgImageName
				+ ", isOpen=" + isOpen + "]";
	}
	
	
	
}
