/*
 * Enum of user actions and activity states, each tied to a fixed integer code that callers read
 * through getValue. The leading digits group codes by screen, following the grouping comments: 1xx
 * login, 2xx to 7xx the pages, 901 slides, 1001 key presses, and 1000xx the stop and resume
 * states. Codes need not be contiguous; 313, 320 and the 800s are not assigned.
 */
package com.belretro.yjxyuecore.utils;

public enum HandleType{
	//登录相关的
	LOGIN_NORMAL(101),
	LOGIN_TDC(102),
	//县客页
	CLICK_CHILD_FACE_TO_CHAT(201),
	OTHER_JUNIOR_SELECT(202),
	OTHER_JUNIOR_CLOSE(203),
	OTHER_JUNIOR_POINTS_SELECT(204),//县客页幼稚点击
	OTHER_JUNIOR_CHANGE_PAGE(205),//县客页更换页面
	
	//私聊页
	CLICK_CHAT_PAGE_BACK(301),
	CLICK_CHAT_PAGE_LEAVE_WORDS(302),
	CLICK_CHAT_PAGE_SORT_ALL(303),
	CLICK_CHAT_PAGE_SORT_TEXT(304),
	CLICK_CHAT_PAGE_SORT_IMAGE(305),
	CLICK_CHAT_PAGE_SORT_AUDIO(306),
	CLICK_CHAT_PAGE_SORT_VIDEO(307),
	CLICK_CHAT_PAGE_VIEWCOLLECTED(308),
	CLICK_CHAT_PAGE_SETTING(309),
	CHAT_PAGE_SHARE_SLIDE_TO_PREVIOUS(310),
	CHAT_PAGE_SHARE_SLIDE_TO_NEXT(311),
	CHAT_PAGE_FACE_SLIDE(312),
	CLICK_CHAT_PAGE_COLLECTED(314),
	CLICK_CHAT_PAGE_UNCOLLECTED(315),
	CLICK_CHAT_PAGE_VIEW_IMAGE(316),
	CLICK_CHAT_PAGE_PLAY_AUDIO_BTN(317),//私聊页语音播放的点击
	CLICK_CHAT_PAGE_PLAY_VIDEO(318),
	CLICK_CHAT_PAGE_OTHER_JUNIORS(319),//私聊页幼稚切换
	CLICK_CHAT_PAGE_MORE(321),//私聊页老人点击更多消息
	
	//图片查看
	VIEW_IMAGE_CLICK_BACK(401),
	VIEW_IMAGE_CLICK_ZOOMIN(402),
	VIEW_IMAGE_CLICK_RESTORE(403),
	
	//视频播放
	PLAY_VIDEO_CLICK_BACK(501),
	PLAY_VIDEO_CLICK_PLAY(502),
	PLAY_VIDEO_CLICK_PAUSE(503),
	
	//设置页
	SETTING_BACK(601),
	SETTING_FONTSIZE(602),
	SETTING_TOAST_SOUND_SIZE(603),
	SETTING_TIME_SHOW(604),
	SETTING_BGIMGAE(605),
	SETTING_SLIDES(606),
	SETTING_VIEW_CLOUD_DISK(607),
	SETTING_ABOUT(608),
	SETTING_LOGOUT(609),
	
	//留言页
	LEAVE_WORDS_CLOSE(701),
	LEAVE_WORDS_CANCEL(702),
	LEAVE_WORDS_SEND(703),
	
	//幻灯片页
	SLIDES_EXIT(901),
	
	//其他
	KEY_PRESS(1001),
	ON_STOP_STATE(100001),
	ON_RESUME_STATE(100002);
	
	/**
	 * The code is set once by the constructor and differs from ordinal(), so send or store
	 * getValue(), not the ordinal.
	 */
	private int mValue;
	
	HandleType(int value){
		mValue=value;
	}
	
	/**
	 * Returns the assigned code, for example 102 for LOGIN_TDC; no lookup from int back to a
	 * constant is defined here.
	 */
	public int getValue(){
		return mValue;
	}
	
}
