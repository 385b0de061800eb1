/*
 * Maps integer platform codes to constants: parse turns 3 into BAIDU_PCS, 4 into
 * BIG_CLOUD_DISK_PCS and anything else into DEFAULT_PCS, whose value is also 4.
 */
package com.belretro.open.pcs;

public enum OauthPlatform {
	BAIDU_PCS(3),
	BIG_CLOUD_DISK_PCS(4),
	DEFAULT_PCS(4),
	;
	
	private int value = 0;
	
	public int getValue(){
		return this.value;
	}
	
	private OauthPlatform(int value){
		this.value = value;
	}
	
	public static OauthPlatform parse(int platform){
		OauthPlatform ret = DEFAULT_PCS;
		switch(platform){
		case 3:{
			ret = BAIDU_PCS;
			break;
		}
		case 4:{
			ret = BIG_CLOUD_DISK_PCS;
			break;
		}
		default:{
			ret = DEFAULT_PCS;
			break;
		}
		}
		
		return ret;
	}
}
