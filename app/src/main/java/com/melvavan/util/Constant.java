package com.melvavan.util;

/**
 * 公用常量类
 *
 */
public class Constant {
	/**会员信息和照片本地存放*/
	public static String memberPicPath = "";
}
