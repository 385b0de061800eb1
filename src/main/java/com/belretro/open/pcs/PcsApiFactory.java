/*
 * Chooses a PCS client by platform number. 3 returns BaiduPcsApi.getInstance, and every other
 * value, 4 included, returns BigCloudDiskPcsApi.getInstance, each given the access token. The
 * nested Platform enum only supplies those numbers.
 */
package com.belretro.open.pcs;

import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.belretro.open.pcs.bigclouddisk.BigCloudDiskPcsApi;

public class PcsApiFactory {
	public enum Platform{
		BAIDU(3),
		BIG_CLOUD_DISK(4),
		DEFAULT(4),
		;
		private int value;
		
		private Platform(int value){
			this.value = value;
		}
		
		public int getValue(){
			return this.value;
		}
	}
	
	
	
	public static IPcsApi getPcsApi(int which,String accessToken) throws Exception{
		IPcsApi ret = null;
		if(which == Platform.BAIDU.getValue()){
			ret = BaiduPcsApi.getInstance(accessToken);
		}else if(which == Platform.BIG_CLOUD_DISK.getValue()){
			ret = BigCloudDiskPcsApi.getInstance(accessToken);
		}else{
			ret = BigCloudDiskPcsApi.getInstance(accessToken);
		}		
		
		return ret;
	}
}
