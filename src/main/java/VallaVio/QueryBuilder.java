/*
 * Clones the statement's SELECT, finds its table's columns in the index, and rebuilds each item,
 * the filter and each ORDER BY expression so that every column reference becomes a new
 * LinkedProperty tied to its ColumnDef. A single table's ColumnSet serves the whole query.
 */
package VallaVio;

import java.util.Hashtable;

/**
 * Builds the query of a cached statement: a copy of its SELECT whose columns, function arguments,
 * filter and ORDER BY included, are bound to the columns of its table, with * expanded to them.
 */
public class QueryBuilder {
    public static QueryDef build(StatementNode operation, Hashtable<String, ColumnSet> index, Object params) throws Exception {
        // The statement's expression must be a subquery; any other kind fails the cast.
        SelectRequest select = (SelectRequest) ((SubqueryExpression) operation.getExpression()).getSelect().clone();
        // Index keys are lower-case table names, so "Customer" finds "customer".
        ColumnSet columns = index.get(select.getName().toLowerCase());
        if (columns == null) {
            throw MessageUtil.create("ExecutionException", "Unable to get schema.", new Object[0]);
        }
        PropertyList<ExpressionItem> items = new PropertyList<ExpressionItem>();
        for (ExpressionItem item : select.getItems()) {
            // * becomes one bound reference per table column, in the ColumnSet's order; a
            // three-column table turns * into three items.
            if (item instanceof WildcardProperty) {
                for (ColumnDef column : columns.getColumns()) items.add(bind(new LinkedProperty(column.getName()), columns));
            } else if (item instanceof FunctionProperty) {
                PropertyList<KeyInfo> args = new PropertyList<KeyInfo>();
                for (KeyInfo arg : ((FunctionProperty) item).getArgs()) {
                    // Only direct column arguments are bound; literals and other arguments pass
                    // through as they are.
                    args.add(arg instanceof LinkedProperty ? bind((LinkedProperty) arg, columns) : arg);
                }
                // A new FunctionProperty carries the bound arguments and the item's alias.
                FunctionProperty bound = new FunctionProperty(item.getName(), args);
                bound.setAlias(item.getAlias());
                items.add(bound);
            } else if (item instanceof LinkedProperty) {
                items.add(bind((LinkedProperty) item, columns));
            } else {
                // Items of other kinds go into the list as they are.
                items.add(item);
            }
        }
        select.setItems(items);
        // A null filter comes back null, as no instanceof test in bind matches null.
        select.setFilter(bind(select.getFilter(), columns));
        for (int i = 0; i < select.getOrderByItems().size(); i++) {
            OrderByItem order = select.getOrderByItems().get(i);
            // Replacing by index keeps the sort list's size and order while binding each
            // expression.
            select.getOrderByItems().set(i, new OrderByItem(bind(order.getExpression(), columns), order.getDirection()));
        }
        return new QueryDef(Operation.SELECT, select);
    }

    /** A copy of a condition or operand whose column references are bound. */
    private static Expression bind(Expression expression, ColumnSet columns) throws AdapterException {
        // Recurses through NOT, AND/OR and comparisons, building new nodes; any other expression,
        // such as a literal, is returned as it is.
        if (expression instanceof LinkedProperty) return bind((LinkedProperty) expression, columns);
        if (expression instanceof NotExpression) return new NotExpression(bind(((NotExpression) expression).getOperand(), columns));
        if (expression instanceof LogicalExpression) {
            LogicalExpression logical = (LogicalExpression) expression;
            return new LogicalExpression(bind(logical.getLeft(), columns), logical.getOperator(), bind(logical.getRight(), columns));
        }
        if (expression instanceof ComparisonExpression) {
            ComparisonExpression comparison = (ComparisonExpression) expression;
            return new ComparisonExpression(bind(comparison.getLeft(), columns), comparison.getOperator(), bind(comparison.getRight(), columns));
        }
        return expression;
    }

    private static LinkedProperty bind(LinkedProperty property, ColumnSet columns) throws AdapterException {
        // The bound reference takes its name from the ColumnDef rather than from the written
        // reference, and keeps the written reference's alias.
        ColumnDef column = columns.getColumn(property.getName());
        LinkedProperty bound = new LinkedProperty(column.getName());
        bound.setAlias(property.getAlias());
        bound.setColumn(column);
        return bound;
    }
}
