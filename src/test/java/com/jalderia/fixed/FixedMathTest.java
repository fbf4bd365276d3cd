/*
 * Checks FixedMath against double arithmetic. fixed turns a double into its fixed-point int by
 * rounding d * ONE, and each result is divided back by ONE so it can be compared with
 * java.lang.Math within a stated tolerance. The trigonometry and square-root checks sweep whole
 * ranges in small steps rather than testing a few spot values.
 */
package com.jalderia.fixed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest
{
    /**
     * Held as a double so that dividing a fixed-point result by it keeps the fraction instead of
     * doing integer division.
     */
    static final double F = FixedMath.ONE;

    static int fixed(double d)
    {
        return (int)Math.round(d * F);
    }

    @Test
    public void parseAndToString2KeepSignsAndFourDecimals()
    {
        assertEquals(3 * FixedMath.ONE, FixedMath.parse("3"));
        assertEquals(1.5, FixedMath.parse("1.5") / F, 0.001);
        assertEquals(-2.25, FixedMath.parse("-2.25") / F, 0.001);
        assertEquals(-0.5, FixedMath.parse("-.5") / F, 0.001);
        assertEquals(0.1234, FixedMath.parse("0.12345") / F, 0.001);
        assertEquals("1.5000", FixedMath.toString2(fixed(1.5)));
        assertEquals("-1.5000", FixedMath.toString2(fixed(-1.5)));
        assertEquals("0.0625", FixedMath.toString2(fixed(0.0625)));
        assertEquals("-2.2500", FixedMath.toString2(FixedMath.parse("-2.25")));
    }

    @Test
    public void multiplyAndDivide()
    {
        assertEquals(fixed(-3), FixedMath.multiply(fixed(1.5), fixed(-2)));
        assertEquals(fixed(1.5), FixedMath.divide(fixed(3), fixed(2)));
        assertEquals(fixed(-0.25), FixedMath.divide(fixed(1), fixed(-4)));
        assertEquals(7, FixedMath.toInt(FixedMath.toFixed(7)));
    }

    @Test
    public void trigonometryAndSqrtFollowJavaLangMath()
    {
        for(double x = -10; x <= 10; x += 0.05)
        {
            assertEquals("sin " + x, Math.sin(x), FixedMath.sin(fixed(x)) / F, 0.0005);
            assertEquals("cos " + x, Math.cos(x), FixedMath.cos(fixed(x)) / F, 0.0005);
            assertEquals("atan " + x, Math.atan(x), FixedMath.atan(fixed(x)) / F, 0.001);
        }
        for(double x = -1.2; x <= 1.2; x += 0.05)
        {
            // tan is swept only to ±1.2, short of ±π/2 where it grows without bound, and its
            // tolerance is looser.
            assertEquals("tan " + x, Math.tan(x), FixedMath.tan(fixed(x)) / F, 0.002);
        }
        for(double x = -1; x <= 1; x += 0.02)
        {
            assertEquals("asin " + x, Math.asin(x), FixedMath.asin(fixed(x)) / F, 0.0005);
            assertEquals("acos " + x, Math.acos(x), FixedMath.acos(fixed(x)) / F, 0.0005);
        }
        // Zero is checked exactly, apart from the sweep, whose tolerance is 0.1 % of the true
        // root: 0.0001 at x = 0.01, whose root is 0.1.
        assertEquals(0, FixedMath.sqrt(0));
        // x grows by a factor of 1.3 each step, covering six decades in about fifty points while
        // staying below 10000.
        for(double x = 0.01; x < 10000; x *= 1.3)
        {
            assertEquals("sqrt " + x, Math.sqrt(x), FixedMath.sqrt(fixed(x)) / F, Math.sqrt(x) * 0.001);
        }
    }
}
