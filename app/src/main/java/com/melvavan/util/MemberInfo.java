/*
 * Holds the current member's number, login name, nickname, password and city as mutable static
 * strings; all start empty except cityCode, which starts as "1".
 */
package com.melvavan.util;

/**
 * 保存用户信息
 *
 */
public class MemberInfo {

	/**
	 * 用户编号
	 */
	public static String memberNo = "";
	
	/**
	 * 用户名
	 */
	public static String memberID = "";
	
	/**
	 * 昵称
	 */
	public static String memberName = "";
	
	/**
	 * 密码
	 */
	public static String pwd = "";
	
	/**
	 * 当前城市
	 */
	public static String cityName = "";
	
	/**
	 * 城市全名
	 */
	public static String cityFullName = "";
	
	/**
	 * 当前城市
	 */
	public static String cityCode = "1";

	public static void saveMemberinfo(){
	}
	
}
