/*
 * Does decimal rounding and arithmetic on doubles through their text form, so results match the
 * digits a person would write rather than binary float error.
 */
package com.elvovia.util;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Klasa narzę­dzi matematycznych.
 */
public class MathUtility
{
	public static double roundUp2(double value)
	{
		// Locale.US forces a dot separator so parseDouble can read the text back; 3.14159 becomes
		// "3.14" and then 3.14.
		String s = String.format(Locale.US, "%.2f", value);
		double result = Double.parseDouble(s);
		return result;
	}

	public static double roundUp1(double value)
	{
		String s = String.format(Locale.US, "%.1f", value);
		double result = Double.parseDouble(s);
		return result;
	}

	/**
	 * Mnoże­nie.
	 * 
	 * @see BigDecimal
	 */
	public static double multiply(double value1, double value2)
	{
		// String.valueOf gives the shortest decimal for each double, so BigDecimal works on 0.1
		// and not its binary expansion; 0.1 times 3 gives 0.3 instead of 0.30000000000000004.
		String value1Str = String.valueOf(value1);
		String value2Str = String.valueOf(value2);
		return new BigDecimal(value1Str).multiply(new BigDecimal(value2Str)).doubleValue();
	}

	public static double add(double value1, double value2)
	{
		String value1Str = String.valueOf(value1);
		String value2Str = String.valueOf(value2);
		// Same text route as multiply: 0.1 plus 0.2 gives 0.3.
		return new BigDecimal(value1Str).add(new BigDecimal(value2Str)).doubleValue();
	}

	public static double subtract(double value1, double value2)
	{
		String value1Str = String.valueOf(value1);
		String value2Str = String.valueOf(value2);
		return new BigDecimal(value1Str).subtract(new BigDecimal(value2Str)).doubleValue();
	}
	
	
}
