/*
 * Serializable person record that implements IPerson through plain getters and setters. It holds
 * an id, a face picture path, a manager flag, a pending operation code, a face scale, a face
 * version number and a call name, and toString prints every one of these fields.
 */
package com.belretro.yjxyuecore.bean;

import java.io.Serializable;

public class Child implements IPerson, Serializable{
	/**
	 * Codes stored in operate. A new instance starts at OPERATE_INIT, and the other three codes
	 * are named insert, update and delete.
	 */
	public static final int OPERATE_INIT = 1, OPERATE_INSERT = 2, OPERATE_UPDATE = 3, OPERATE_DELETE = 4;
	/**
	 * A fixed serial id keeps stored instances readable after recompiling, as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = -3871783080194952088L;
	private String id;
	private String facePictruePath;
	private boolean isManager = false;
	private int operate = Child.OPERATE_INIT;
	private double faceScale;
	private int yfaceVersion;
	public Child(){
		super();
	}
	
	public int getYfaceVersion() {
		return yfaceVersion;
	}

	public void setYfaceVersion(int yfaceVersion) {
		this.yfaceVersion = yfaceVersion;
	}

	public double getFaceScale() {
		return faceScale;
	}

	public void setFaceScale(double faceScale) {
		this.faceScale = faceScale;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}



	@Override
	public String getFacePictruePath() {
		return facePictruePath;
	}

	@Override
	public void setFacePictruePath(String facePictruePath) {
		this.facePictruePath = facePictruePath;
	}

	@Override
	public boolean isManager() {
		return isManager;
	}

	@Override
	public void setManager(boolean isManager) {
		this.isManager = isManager;
	}

	@Override
	public int getOperate() {
		return operate;
	}

	@Override
	public void setOperate(int operate) {
		this.operate = operate;
	}

	public String getJuniorCall() {
		return juniorCall;
	}

	public void setJuniorCall(String juniorCall) {
		this.juniorCall = juniorCall;
	}

    private String juniorCall;


	@Override
	public String toString() {
		return "Child [id=" + id + ", juniorCall=" + juniorCall
				+ ", facePictruePath=" + facePictruePath + ", isManager="
				+ isManager + ", operate=" + operate + ", faceScale="
				+ faceScale + ", yfaceVersion=" + yfaceVersion + "]";
	}
	
	
}
