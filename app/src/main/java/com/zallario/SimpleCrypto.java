/*
 * Turns each character into its code times 73 plus 123, joining the numbers with underscores, and
 * decode reverses this.
 */
package com.zallario;

public class SimpleCrypto {

	public static String encode(String encodeInfo){
		String encodeResult = "";
		
		if(encodeInfo == null)
			return "";
		
		for (int i = 0; i < encodeInfo.length(); i++) {
			if(i < encodeInfo.length() - 1)
			{
				// For example, "AB" encodes as 4868_4941, with no underscore after the last
				// number.
				encodeResult += (encodeInfo.charAt(i) * 73 + 123) + "_";
			}
			else
			{
				encodeResult += (encodeInfo.charAt(i) * 73 + 123);
			}
			
			
			
		}
		
		return encodeResult;
	}
	
	public static String decode(String decodeInfo){
		String decodeResult = "";
		
		if(decodeInfo == null)
			return "";
		
		String[] infos = decodeInfo.split("_");
		for (int i = 0; i < infos.length; i++) {
			
			// Each piece is parsed, reduced by 123 and divided by 73, and a non-numeric piece
			// throws NumberFormatException.
			decodeResult += (char) ((Integer.parseInt(infos[i]) - 123) / 73);
		}
		
		return decodeResult;
	}
}
