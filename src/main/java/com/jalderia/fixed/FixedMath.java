package com.jalderia.fixed;

public abstract class FixedMath { /* 16.16 fixed point numbers */
	public final static int PI = 205887; /* Math.PI in fixed point */
	public final static int FRACTION_BITS = 16, FRACTION_MASK = (1 << FRACTION_BITS) - 1; /* The fraction is the lowest 16 bits */
	public final static int ONE = 1 << FRACTION_BITS; /* Is equivalent to the decimal 1 */
	public final static int DIGITS = 4; /* Number of decimal digits in toString2()/parse() */
	public final static int PRECISION = 10000; /* Decimal precision in toString2()/parse() */
	public final static int ANGLE_STEP = 1143; /* (Math.PI / 180) in fixed point */
	/* Angles are specified in radians */
	
	public static int toFixed(int a) {
		return a << FRACTION_BITS;
	}
	
	public static int toInt(int a) {
		return a >> FRACTION_BITS;
	}
	
	public static int parse(String a) {
		int s = 0;
		if(a.charAt(0) == '-') {
			s = 1;
		}
		
		String fraction = "0";
		int p = a.indexOf('.');
		if(p >= 0) {
			fraction = a.substring(p + 1, a.length());
			while(fraction.length() < DIGITS) { /* Pads the fraction to four decimal digits */
				fraction = new StringBuffer().append(fraction).append("0").toString();
			}
			if(fraction.length() > DIGITS) {
				fraction = fraction.substring(0, DIGITS);
			}
		} else {
			p = a.length();
		}
		int whole = 0;
		// When s equals p the integer part is empty, as in "-.5", and counts as zero instead of
		// failing to parse.
		if(s != p) {
			whole = Integer.parseInt(a.substring(s, p));
		}
		
		// The fraction digits become a fixed fraction by scaling through PRECISION; without a dot,
		// fraction stays "0" so this term is zero.
		int result = ((whole << FRACTION_BITS) + ((Integer.parseInt(fraction) << FRACTION_BITS) / PRECISION));
		if(s == 1) {
			result = -result;
		}
		return result;
	}
	
	public static int multiply(int a, int b) { /* (a * b) >> 16 */
		long product = (long)a * b;
		return (int)(product >> FRACTION_BITS);
	}
	
	public static int divide(int a, int b) { /* (a << 16) / b */
		long dividend = (long)a << FRACTION_BITS;
		return (int)(dividend / b);
	}
	
	public static int sin(int a) { /* a is a fixed angle in radians */
		/* Convert to fixed degrees within one full turn */
		int angle = multiply(a, divide(180 << FRACTION_BITS, PI)) % (360 << FRACTION_BITS);
		if(angle < 0) {
			angle = (360 << FRACTION_BITS) + angle;
		}

		// Angles from 90 to 270 degrees are mirrored about 180 and those from 270 up are shifted
		// down a turn, leaving -90 to 90 for the polynomial.
		if(angle >= (90 << FRACTION_BITS) && angle < (270 << FRACTION_BITS)) {
			angle = (180 << FRACTION_BITS) - angle;
		} else if(angle >= (270 << FRACTION_BITS) && angle < (360 << FRACTION_BITS)) {
			angle = -((360 << FRACTION_BITS) - angle);
		}

		// Dividing fixed degrees by 90 gives a fixed fraction of a quarter turn; 90 degrees
		// becomes ONE and the result is about PI / 2 times sin.
		int quarter = angle / 90; /* Fraction of a quarter turn */
		int square = multiply(quarter, quarter);
		return multiply(multiply(multiply(multiply(-286, square) + 5209, square) - 42331, square) + 102943, quarter);
	}
	
	public static int asin(int a) { /* a is a fixed sine; returns a fixed angle in radians */
		int i = 0;
		if(a < 0) {
			i = 1;
			a = -a;
		}
		// This polynomial times sqrt(1 - a) approximates acos on 0 to ONE; the sign is handled
		// separately because it only holds for positive input.
		int j = multiply(sqrt(ONE - a), multiply(multiply(multiply(multiply(566, a) - 2343, a) + 5548, a) - 14032, a) + 102943);
		return (i == 1) ? -(102943 - j) : 102943 - j; /* 102943 is PI / 2 */
	}
	
	public static int cos(int a) {
		return sin(102943 - a); /* cos(a) = sin(PI / 2 - a) */
	}
	
	public static int acos(int a) { /* returns a fixed angle in radians */
		return 102943 - asin(a); /* acos(a) = PI / 2 - asin(a) */
	}
	
	public static int tan(int a) {
		int s = sin(a);
		int c = cos(a);
		
		return FixedMath.divide(s, c); /* Fixed division for tangent angle */
	}
	
	public static int atan(int a) { /* a is a fixed tangent; returns a fixed angle in radians */
		return asin(FixedMath.divide(a, sqrt(FixedMath.ONE + multiply(a, a))));
	}
	
	public static int sqrt(int a) {
		if(a == 0)
			return 0;
		
		// Starting from (a + 1) / 2 and stopping after 16 rounds or when the guess repeats bounds
		// the loop even if it oscillates.
		int lastGuess = 0, guess = (a + FixedMath.ONE) >> 1;
		int count = 0;
		while(count < 16 && lastGuess != guess) { /* Implementation of the Babylonian algorithm */
			lastGuess = guess;  /* Next guess = (guess + (a / guess)) / 2 */
			guess = (guess + FixedMath.divide(a, guess)) >> 1;
			count++;
		}
		
		return guess;
	}
	
	public static String toString2(int a) {
		boolean negative = false;
		if(a < 0) {
			negative = true;
			a = -a;
		}
		int intPart = (a >> FRACTION_BITS);
		String fraction;
		// Scales the 16 bit fraction to four decimal digits; 0x8000 gives 5000, so the string ends
		// in .5000.
		fraction = Long.toString(((PRECISION * (a & FRACTION_MASK)) >> FRACTION_BITS));
		while(fraction.length() < DIGITS) { /* Pads the fraction to four decimal digits */
			fraction = new StringBuffer().append("0").append(fraction).toString();
		}
		return new StringBuffer().append((negative) ? "-" : "").append(Integer.toString(intPart)).append(".").append(fraction).toString();
	}
}
