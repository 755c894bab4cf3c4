/*
 * Format clears parameters, then writes the select list, FROM, WHERE, ORDER BY and LIMIT in that
 * order, so values are added in the same order as their placeholders appear. The parameters list
 * is instance state that getParameters hands out as is and that the next format clears.
 */
package VallaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a QueryDef as SQL with quoted names, such as
 * SELECT "id","doc" FROM "public"."orders" WHERE "id" > ? LIMIT ?. Literal values and the row limit
 * are written as ? parameters, whose values getParameters gives in order.
 */
public class DefaultSqlFormatter implements SqlFormatter {
    private List<Object> parameters = new ArrayList<Object>();

    @Override
    public String format(QueryDef query) throws Exception {
        // Without this the values of an earlier query would come before this query's placeholders.
        parameters.clear();
        DataOperation root = query.getRoot();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < root.getItems().size(); i++) {
            if (i > 0) sql.append(',');
            sql.append(item(root.getItems().get(i)));
        }
        SchemaInfo table = root.getSource().getSchema();
        sql.append(" FROM ");
        // With no schema only the quoted table name is written.
        if (table.getSchema() != null) sql.append(quote(table.getSchema())).append('.');
        sql.append(quote(table.getTable()));
        if (root.getFilter() != null) sql.append(" WHERE ").append(condition(root.getFilter()));
        for (int i = 0; i < root.getOrderByItems().size(); i++) {
            OrderByItem order = root.getOrderByItems().get(i);
            // Sort keys go through operand, so only columns, literals and lists can be written.
            sql.append(i == 0 ? " ORDER BY " : ",").append(operand(order.getExpression()));
            sql.append(order.getDirection() == SortDirection.Desc ? " DESC" : " ASC");
        }
        // A negative maxRows means no limit; 0 still writes LIMIT ? bound to 0.
        if (query.getLimits().getMaxRows() >= 0) {
            sql.append(" LIMIT ?");
            parameters.add(query.getLimits().getMaxRows());
        }
        return sql.toString();
    }

    /** The values of the ? parameters of the last format, in order. */
    public List<Object> getParameters() {
        return parameters;
    }

    private static String quote(String name) {
        // Inner quotes are doubled, e.g. my"col becomes "my""col".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String item(Property item) throws Exception {
        if (item instanceof WildcardProperty) return "*";
        if (item instanceof FunctionProperty) {
            StringBuilder call = new StringBuilder(item.getName()).append('(');
            PropertyList<KeyInfo> args = ((FunctionProperty) item).getArgs();
            for (int i = 0; i < args.size(); i++) {
                if (i > 0) call.append(',');
                // An argument that is a Property contributes its expression; any other argument is
                // used as an expression itself.
                call.append(operand((Expression) (args.get(i) instanceof Property ? ((Property) args.get(i)).getExpression() : args.get(i))));
            }
            return call.append(')').toString();
        }
        Expression expression = item.getExpression();
        if (expression instanceof LiteralExpression) {
            FieldValue value = ((LiteralExpression) expression).getValue();
            String type = value.getType() == ValueType.NUMBER ? "DOUBLE PRECISION" : value.getType() == ValueType.BOOLEAN ? "BOOLEAN" : "VARCHAR";
            // A literal in the select list is wrapped in a CAST so that its placeholder gets a
            // type, e.g. a number becomes CAST(? AS DOUBLE PRECISION).
            return "CAST(" + operand(expression) + " AS " + type + ")";
        }
        return operand(expression);
    }

    private String operand(Expression expression) throws Exception {
        if (expression instanceof LinkedProperty) return quote(((LinkedProperty) expression).getName());
        if (expression instanceof LiteralExpression) {
            // The value is bound as the text that asString(null) gives, even for numbers and
            // booleans.
            parameters.add(((LiteralExpression) expression).getValue().asString(null));
            return "?";
        }
        if (expression instanceof ListExpression) {
            StringBuilder list = new StringBuilder("(");
            for (Expression item : ((ListExpression) expression).getItems()) {
                // The builder starts as "(", so a length of 1 means that no item has been written
                // yet.
                if (list.length() > 1) list.append(',');
                list.append(operand(item));
            }
            return list.append(')').toString();
        }
        // Any other kind of expression cannot be written and throws.
        throw MessageUtil.create("DefaultSqlFormatter", "The expression {0} cannot be written as SQL.", new Object[] { expression.getClass().getSimpleName() });
    }

    private String condition(Expression expression) throws Exception {
        if (expression instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) expression;
            // Each AND or OR is parenthesized, so nested trees keep their grouping, e.g. ("a" = ?
            // AND ("b" = ? OR "c" = ?)).
            return "(" + condition(logical.getLeft()) + (logical.getOperator() == LogicalOperator.And ? " AND " : " OR ")
                    + condition(logical.getRight()) + ")";
        }
        if (expression instanceof NotExpression) return "NOT (" + condition(((NotExpression) expression).getOperand()) + ")";
        // A bare column or literal used as a condition is written as an operand.
        if (!(expression instanceof ComparisonExpression)) return operand(expression);
        ComparisonExpression comparison = (ComparisonExpression) expression;
        // IS and IS NOT ignore the right operand and always write NULL.
        if (comparison.getOperator() == ComparisonOperator.IS || comparison.getOperator() == ComparisonOperator.IS_NOT) {
            return operand(comparison.getLeft()) + " " + comparison.getOperatorText() + " NULL";
        }
        // NE is written as <>, and every other operator as its own text.
        String operator = comparison.getOperator() == ComparisonOperator.NE ? "<>" : comparison.getOperatorText();
        return operand(comparison.getLeft()) + " " + operator + " " + operand(comparison.getRight());
    }
}
