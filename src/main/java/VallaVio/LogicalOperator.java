package VallaVio;

/**
 * The operators that join two conditions.
 */
public enum LogicalOperator {
    /**
     * There are only two operators; negation is a separate NotExpression.
     */
    And,
    Or
}
