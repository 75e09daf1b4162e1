/*
 * Computes the MD5 digest of a string's UTF-8 bytes and converts it with Lang.byteTohex.
 */
package com.melmeza.echat.icbc.utils;

import java.security.MessageDigest;

public class DigestUtils
{
	public static String md5(String input)
	{
		try
		{
	        MessageDigest md = MessageDigest.getInstance("MD5");
	        byte[] buffer = md.digest(input.getBytes("UTF-8"));
	        return Lang.byteTohex(buffer);			
		}
		catch (Exception e)
		{              
			// Any failure, including a null input, is printed and yields null instead of throwing.
			e.printStackTrace();
		}

		return null;
	}
}
