package VallaVio;

import java.util.Arrays;
import java.util.List;

/**
 * A parenthesised list of values, as the right side of IN.
 */
public class ListExpression implements Expression {
    private List<Expression> items;

    public ListExpression(Expression... items) {
        // Arrays.asList wraps the caller's array in a fixed-size list, so items cannot be added or
        // removed.
        this.items = Arrays.asList(items);
    }

    public List<Expression> getItems() {
        return items;
    }
}
