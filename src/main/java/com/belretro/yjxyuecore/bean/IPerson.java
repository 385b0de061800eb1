/*
 * Contract for a person record: an id, a face picture path, a manager flag and an integer
 * operation code, each read and written through accessors.
 */
package com.belretro.yjxyuecore.bean;

public interface IPerson {
	public String getId();
	public void setId(String id);
	public String getFacePictruePath();
	public void setFacePictruePath(String facePictruePath);
	public boolean isManager();
	public void setManager(boolean isManager);
	public int getOperate();
	public void setOperate(int operate);
}
