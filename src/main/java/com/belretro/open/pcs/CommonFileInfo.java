/*
 * Mutable record of one remote file or directory entry, filled by list and diff in BaiduPcsApi.
 * Both set path, times, size and isDir, and diff also sets isdelete.
 */
package com.belretro.open.pcs;

public class CommonFileInfo {
	/**
	 * 文件或目录路径
	 */
    public String  path;
    /**
     * 文件创建时间
     */
    public long cTime;
    /**
     * 文件修改时间
     */
    public long mTime;
    /**
     * 文件大小（byte）
     */
    public long size;
    public boolean isDir;
    public String blockList;
    public boolean hasSubFolder;
    /**
     * 是否被删除
     */
	public boolean isdelete;
    
    @Override
    public String toString(){
        return "[ path=" + path + ", cTime=" + cTime + ", mTime=" + mTime + ", size=" + size + ", isDir=" + isDir + ", hasSubFolder=" + hasSubFolder + ", blockList=" + blockList + "]";
    }
}
