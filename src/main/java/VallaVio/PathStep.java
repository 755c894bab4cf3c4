package VallaVio;

/**
 * Walks the steps of a path such as "$/Row[0]/Commodity", one step at a time.
 */
public class PathStep {
    private String[] steps;
    private int current = 0;

    public PathStep(String path) {
        // "$/Row[0]/Commodity" gives three steps, starting at "$".
        this.steps = path.split("/");
    }

    /**
     * The text of the current step.
     */
    public String getText() {
        return steps[current];
    }

    /**
     * Moves to the next step; false when there is none left.
     */
    public boolean hasNext() {
        // hasNext both tests and advances, so calling it twice skips a step.
        if (current + 1 >= steps.length) return false;
        current++;
        return true;
    }
}
