package com.ixmevex.kiker.page.chat;

/**
 * Adding or reordering constants changes the ordinal() of every constant after the change.
 */
public enum SysType {
	ORG_STEWARD, // 所在团队管家
	COMMERCE_STEWARD, // 所在商务圈管家
	ASSOCIATION_STEWARD, // 所在群组管家
	SCHOOL_COMPANIES_STEWARD, // 学校公会管家
	PULSE_RING_STEWARD, // 脉搏管家
	CARD_STEWARD, // 名片变更管家
	FRIEND_STEWARD, // 朋友动态管家
	ACTIVITY_STEWARD, // 活动管家
	MEETING_STEWARD, // 会议管家
	EXHIBITION_STEWARD, // 展会管家
	SYSTEM, // 系统消息
}
