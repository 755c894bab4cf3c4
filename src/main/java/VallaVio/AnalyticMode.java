/*
 * Keeps one shared instance, built with the enum's only dimension; the private constructor allows
 * no others.
 */
package VallaVio;

public class AnalyticMode {
    public static AnalyticMode instance = new AnalyticMode(Dimension.AnalyticDimension);
    private Dimension dimension;

    private AnalyticMode(Dimension dimension) {
        this.dimension = dimension;
    }

    public enum Dimension {
        AnalyticDimension
    }
}
