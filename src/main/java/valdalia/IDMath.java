package valdalia;

public class IDMath {
    /** Clamps value into [min, max]; returns whichever of the three is the result. */
    public static Number between(Number value, Number min, Number max) {
        // Compared as doubles, so mixed Number types work. For example, between(7, 0, 5.5) returns
        // the Double 5.5.
        if (value.doubleValue() < min.doubleValue())
            return min;
        if (value.doubleValue() > max.doubleValue())
            return max;
        return value;
    }
}
