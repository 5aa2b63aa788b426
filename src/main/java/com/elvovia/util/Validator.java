/*
 * Checks whether strings have UUID or email form.
 */
package com.elvovia.util;

import android.util.Patterns;

import java.util.UUID;

public class Validator
{
	public static boolean isUUID(String value)
	{
		boolean result;
		try 
		{
			// Any exception, including one caused by null input, counts as not a UUID.
			UUID.fromString(value);
			result = true;
		}
		catch(Exception e)
		{
			//Ignore it
			result = false;
		}
		return result;
	}

	public static boolean isValidEmail(String email)
	{
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
