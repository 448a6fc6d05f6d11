package com.sylato.fleksy.utils;

import com.sylato.fleksy.api.TouchPoint;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public final class MathUtils {

	private static final String TAG = "FLMath";

	private static final int MILLION = 1000000;
	private static final int BILLION = 1000000000;
	/**
	 * Separators follow the default locale's symbols.
	 */
	private static final NumberFormat FORMATTER = new DecimalFormat("###,###,###,###");
	
	/**
	 * Human readable long numbers
	 */
	public static String formatCount(int count) {
        String message;

        // Strict comparison with integer truncation: 1,000,000 prints as "1,000,000", and
        // 1,999,999 prints as "1 mil".
        if (count > BILLION) {
            message = count / BILLION + " bil";
        } else if (count > MILLION) {
            message = count / MILLION + " mil";
        } else {
            message = FORMATTER.format(count);
        }
        return message;
    }

    /**
     * Standard deviation of the values; values that are not positive are left out of the mean.
     */
    public static float standardDeviation(List<Double> values) {

        // Values of zero or less are left out of the mean. Zeros still add (0 - mean)^2 to the
        // squares. With no positive values, both divisors are 0 and the result is NaN. Example:
        // [2, 4, -1] gives mean 3 and result 1.
        int skipped = 0;
        double sum = 0.0;

        for (Double value : values) {
            if (value > 0.0) {
                sum += value;
            } else {
                skipped++;
            }
        }

        double mean = sum / (values.size() - skipped);
        double squares = 0.0;

        for (Double value : values) {
            if (value >= 0.0) {
                squares += Math.pow(value - mean, 2.0);
            }
        }

        return (float) Math.sqrt(squares / (values.size() - skipped));
    }

    private static double subtractDoubles(final double number1, final double number2) {
        return number1 - number2;
    }

    private static long subtractLongs(final long number1, final long number2) {
        return number1 - number2;
    }

    public static float subtract(final float number1, final float number2) {
        return number1 - number2;
    }

    public static double divideByInt(final double number1, final int number2) {
        return number1 / number2;
    }

    /**
     * Inserts the first value scaled by the factor at the front of the list
     * and returns the sum of the deltas between neighbouring values.
     */
    public static float accumulateScaled(final List<Double> scale, final float maybeAngle) {

        float sum = 0.0f;

        // Mutates the caller's list and throws on an empty one. The deltas telescope to last minus
        // new first: [2, 5] with factor 0.5 becomes [1, 2, 5] and sums to 4.
        scale.add(0, scale.get(0) * maybeAngle);

        for (int i = 0; i < scale.size() - 1; i++) {
            sum += scale.get(i + 1) - scale.get(i);
        }

        return sum;
    }

    /**
         * The distance between two points in a two dimensional Cartesian plane.
         */
        private static float pointDistance(float x1, float y1, float x2, float y2) {

            return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        }

        /**
         * The distance between two points in a two dimensional Cartesian plane.
         */
        public static double distanceBetween(final TouchPoint point1, final TouchPoint point2) {

            return magnitude(point2.x - point1.x, point2.y - point1.y);
        }

        /**
         * The length of the vector (a, b).
         */
        public static double magnitude(final float a, final float b) {

            final double c = Math.pow(a, 2.0) + Math.pow(b, 2.0);
            return Math.sqrt(c);
        }

        /**
         * This gives the angle of a point, between -PI and PI.
         */
        public static double angleOf(final float a, final float b) {

            // Argument order is atan2(y, x), so b is y and a is x.
            return Math.atan2(b, a);
        }

        /*
        * Absolute difference between two angles, in the range 0 to PI.
        */
        public static double angleDifference(final double b, final double a) {

            final double diff = b - a;

            return normalizeAngle(diff);
        }

        private static double normalizeAngle(double diff) {
            // atan2 of sin and cos wraps the difference into (-PI, PI], and abs maps it to 0..PI.
            // For example, 350 and 10 degrees give 20 degrees.
            return Math.abs(Math.atan2(Math.sin(diff), Math.cos(diff)));
        }

    /**
     * Calculate the sum of the deltas between neighbouring values.
     */
    private static float sumOfDeltas(List<Double> values) {

        float sum = 0.0f;

        // Telescopes to last minus first. Lists with fewer than two values give 0.
        for (int i = 0; i < values.size() - 1; i++) {
            sum += values.get(i + 1) - values.get(i);
        }

        return sum;
    }

    /**
     * Calculate the sum of the values.
     */
    public static float sumValues(List<Double> values) {

        float sum = 0.0f;

        for (int i = 0; i < values.size(); i++) {
            sum += values.get(i);
        }

        return sum;
    }

        /**
          * Solve Ax^2 + Bx + C = 0 for one root.
          *
          * @return the root; the other one if mirror is set
          */
        private static double solveQuadratic(double a, double b, double c, boolean mirror) {

        	new StringBuilder("A ").append(a).append(" B ").append(b).append(" C ").append(c);

            // A negative discriminant gives NaN. a == 0 divides by zero.
            double root = Math.sqrt(Math.pow(b, 2) - 4 * a * c);
            
            new StringBuilder("Root ").append(root);
            
            if (mirror) {
                root = -root;
            }

            return (-b + root) / (2 * a);
        }

    /**
     * Given a percentage, and points A and B, where does the percentage exist in the range of B to A.
     */
    public static float interpolate(final int percent, final float a, final float b) {

        // 0 gives b and 100 gives a. For example, percent 25, a = 10 and b = 2 give 4.
        return b + (a - b) * (percent / 100.0f);
    }

    /**
     * Given a value in the range of B to A, determine its percentage.
     *
     * @param t      This is the value. It should be in the range between b and a.
     * @param a      This is the "new" value.
     * @param b      This is the original value.
     */
    public static int percentOf(final float t, final float a, final float b) {

        // Inverse of interpolate, truncated toward zero: t = 4, a = 10 and b = 2 give 25. a == b
        // divides by zero.
        return (int) (100 * ((t - b) / (a - b)));
    }

}
