/*
 * Turns a request's expression tree into query text: a filter string of field, operator word (eq,
 * ne, lt, le, gt, ge, like, in) and formatted value, plus a comma-separated select list and an
 * order-by list. For an update it builds a map of column names to values instead. execute does the
 * work for the operation, and the getters read the results afterwards. Comparisons on columns
 * whose flags read as true are not written to the filter; their values are collected instead.
 * Parts that cannot be expressed are dropped, with andCompatible, clientEvaluation or
 * filterUnsupported recording it; filterUnsupported makes getFilter and getCollectedValues return
 * empty.
 */
package VallaVio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

public class ODataFilterBuilder {
    /**
     * Column definitions used to resolve names; when null or empty, every lookup finds nothing.
     */
    private ColumnSet metadata = null;
    private Operation operation;
    private StatementNode request;
    /**
     * Column name to value text, filled only for UPDATE; a column met twice keeps the later value.
     */
    private Hashtable<String, String> updateValues = new Hashtable<>();
    private StringBuilder filterBuilder = new StringBuilder();
    private String selectList = "";
    private String orderByList = "";
    /**
     * Once set, appendFilter adds nothing more, and both the filter and the collected values read
     * as empty.
     */
    private boolean filterUnsupported = false;
    /**
     * Values compared against flagged columns, kept in place of filter text.
     */
    private ArrayList<String> collectedValues = new ArrayList<>();
    /**
     * Set when a selected property is a raw expression; the select list is then empty.
     */
    protected boolean clientEvaluation = false;
    /**
     * Cleared on an OR, on a NOT that cannot become a negated comparison, and on a negated
     * comparison of a flagged column; in each case that part is missing from the filter text.
     */
    public boolean andCompatible = true;
    /**
     * First segments of selected paths, such as a for a/b; any entry empties the select list.
     */
    private ArrayList<String> nestedNames = new ArrayList<>();
    /**
     * Read by appendFilter: when set, mixing flagged-column values with other filter text marks
     * the filter unsupported.
     */
    boolean disjunctive = false;

    /**
     * Returns the builder's own list rather than a copy, unless the filter is unsupported.
     */
    public ArrayList<String> getCollectedValues() {
        if (this.filterUnsupported) {
            return new ArrayList<>();
        }
        return this.collectedValues;
    }

    public ODataFilterBuilder(ColumnSet metadata, StatementNode request, Operation operation) {
        this.metadata = metadata;
        this.operation = operation;
        this.request = request;
    }

    public Hashtable<String, String> getUpdateValues() {
        return this.updateValues;
    }

    public String getFilter() {
        if (this.filterUnsupported) {
            return "";
        }
        return this.filterBuilder.toString();
    }

    public String getSelectList() {
        return this.selectList;
    }

    public ArrayList<String> getNestedNames() {
        return this.nestedNames;
    }

    public String getOrderBy() {
        return this.orderByList;
    }

    /**
     * Call before the getters; operations other than SELECT and UPDATE leave every result empty.
     */
    public void execute() throws AdapterException {
        if (this.operation.equals(Operation.SELECT)) {
            prepareSelect();
        } else if (this.operation.equals(Operation.UPDATE)) {
            prepareUpdate();
        }
    }

    private void prepareUpdate() throws AdapterException {
        if (this.request.getFilter() != null) {
            collectUpdates(this.request.getFilter());
        }
    }

    /**
     * Walks both sides of every logical node, whatever its operator, and records each comparison
     * of a column with a literal or list as name and value text. The comparison operator is not
     * checked, so Col > 5 is recorded just like Col = 5. Any other comparison shape is skipped.
     */
    private void collectUpdates(Expression expression) throws AdapterException {
        if (expression instanceof LogicalExpression) {
            LogicalExpression xlogical = (LogicalExpression) expression;
            collectUpdates(xlogical.getLeft());
            collectUpdates(xlogical.getRight());
            return;
        }
        if (!(expression instanceof ComparisonExpression)) return;
        ComparisonExpression x = (ComparisonExpression) expression;
        OperandInfo lo = new OperandInfo();
        OperandInfo ro = new OperandInfo();
        if ((x.getLeft() instanceof LinkedProperty) && ((x.getRight() instanceof LiteralExpression) || (x.getRight() instanceof ListExpression))) {
            lo = columnOperand((LinkedProperty) x.getLeft());
            ro = operandOf(x.getRight());
        } else if ((x.getRight() instanceof LinkedProperty) && ((x.getLeft() instanceof LiteralExpression) || (x.getLeft() instanceof ListExpression))) {
            lo = columnOperand((LinkedProperty) x.getRight());
            ro = operandOf(x.getLeft());
        } else {
            return;
        }
        this.updateValues.put(lo.column.getName(), ro.asText());
    }

    /**
     * Resets clientEvaluation and builds the select, order-by and filter text in that order;
     * filter text is appended to whatever filterBuilder already holds.
     */
    public void prepareSelect() throws AdapterException {
        this.clientEvaluation = false;
        this.selectList = buildSelectList();
        this.orderByList = buildOrderBy(this.request);
        if (this.request.getFilter() != null) {
            appendFilter(this.request.getFilter(), this.filterBuilder, false);
        }
    }

    /**
     * Appends filter text for expression to builder; invert is set when a NOT is pushed into a
     * comparison. Nothing is written for an OR, for a comparison that is not between a column and
     * a literal or list, or for a flagged column.
     */
    public void appendFilter(Expression expression, StringBuilder builder, boolean invert) throws AdapterException {
        if (this.filterUnsupported) {
            return;
        }
        if (expression instanceof LogicalExpression) {
            LogicalExpression xlogical = (LogicalExpression) expression;
            // Remembers the length to tell whether the left side wrote anything.
            int originalLen = builder.length();
            LogicalOperator logicalOperator = xlogical.getOperator();
            if (logicalOperator == LogicalOperator.Or) {
                this.andCompatible = false;
                return;
            }
            appendFilter(xlogical.getLeft(), builder, false);
            // The joining " and " is added only after non-empty left text; any connective left
            // dangling by a nested call is removed first.
            if (originalLen != builder.length()) {
                if (builder.toString().endsWith(" and ")) {
                    builder.setLength(builder.length() - 5);
                } else if (builder.toString().endsWith(" or ")) {
                    builder.setLength(builder.length() - 4);
                }
                switch (logicalOperator) {
                    case And:
                        builder.append(" and ");
                        break;
                    case Or:
                        builder.append(" or ");
                        break;
                    default:
                        throw ErrorFactory.create("500", "Invalid logical operator. Only the AND operator is supported.");
                }
            }
            appendFilter(xlogical.getRight(), builder, false);
            // A trailing " and " means the right side wrote nothing, so it is removed: e.g. a eq 1
            // AND a flagged-column comparison gives a eq 1.
            if (!builder.toString().endsWith(" and ")) {
                if (builder.toString().endsWith(" or ")) {
                    builder.setLength(builder.length() - 4);
                    return;
                }
                return;
            }
            builder.setLength(builder.length() - 5);
        } else if (expression instanceof NotExpression) {
            // A NOT over a comparison is written with the negated operator; over anything else it
            // adds nothing and, as an OR does, clears andCompatible.
            Expression operand = ((NotExpression) expression).getOperand();
            if (operand instanceof ComparisonExpression && negatedOperator(((ComparisonExpression) operand).getOperatorText()) != null) {
                appendFilter(operand, builder, true);
            } else {
                this.andCompatible = false;
            }
        } else if (expression instanceof ComparisonExpression) {
            // set when the column stands on the right-hand side of the comparison
            boolean swapped = false;
            Expression operand = null;
            ComparisonExpression x = (ComparisonExpression) expression;
            OperandInfo lo = new OperandInfo();
            if ((x.getLeft() instanceof LinkedProperty) && ((x.getRight() instanceof LiteralExpression) || (x.getRight() instanceof ListExpression))) {
                lo = columnOperand((LinkedProperty) x.getLeft());
                operand = x.getRight();
            } else if ((x.getRight() instanceof LinkedProperty) && ((x.getLeft() instanceof LiteralExpression) || (x.getLeft() instanceof ListExpression))) {
                swapped = true;
                lo = columnOperand((LinkedProperty) x.getRight());
                operand = x.getLeft();
            } else {
                return;
            }
            String fieldName = lo.column.getName();
            // These two columns never reach the filter or the collected values.
            if (fieldName.equalsIgnoreCase("RelatedResourceType") || fieldName.equalsIgnoreCase("RelatedResourceUUID")) {
                return;
            }
            // Flagged columns give values, not filter text: a literal adds one value and a list
            // adds each of its items.
            if (StringUtil.toBoolean(StringUtil.asString(lo.column.getFlags()), false)) {
                // A negated key comparison cannot be answered by fetching the keys.
                if (invert) {
                    this.andCompatible = false;
                    return;
                }
                // When disjunctive is set, values from flagged columns cannot be combined with
                // filter text already written.
                if (builder.length() > 0 && this.disjunctive) {
                    this.filterUnsupported = true;
                    this.collectedValues.clear();
                    return;
                } else if (operand instanceof LiteralExpression) {
                    this.collectedValues.add(operandOf(operand).asText());
                    return;
                } else if (operand instanceof ListExpression) {
                    for (Expression e : ((ListExpression) operand).getItems()) {
                        this.collectedValues.add(operandOf(e).asText());
                    }
                    return;
                } else {
                    return;
                }
            } else if (this.disjunctive && this.collectedValues.size() > 0) {
                this.filterUnsupported = true;
                this.collectedValues.clear();
                return;
            } else {
                if (StringUtil.equalsIgnoreCase(x.getOperatorText(), "like")) {
                    throw ErrorFactory.create("500", "LIKE operator not supported for server-side filtering.");
                }
                // The column's xPath, if set, names the field; otherwise the column name with its
                // first letter lowered is used, e.g. OrderId becomes orderId.
                String path = StringUtil.defaultString(lo.column.getAttribute("other:xPath"), "");
                if (path.contains("/")) {
                    throw ErrorFactory.createFormatted("500", "Filtering using nested values is not supported: {0}", new String[]{fieldName});
                }
                if (path.length() > 0) {
                    fieldName = path;
                } else {
                    fieldName = lowerFirst(fieldName);
                }
                String value = "";
                if (operand instanceof LiteralExpression) {
                    value = operandOf(operand).asText();
                } else {
                    // List items are each quoted and joined, e.g. items a and b give ('a','b').
                    for (Expression e2 : ((ListExpression) operand).getItems()) {
                        if (value.length() > 0) {
                            value = value + ",";
                        }
                        value = value + "'" + operandOf(e2).asText() + "'";
                    }
                    value = "(" + value + ")";
                }
                // Example: a VARCHAR column Status with operator = and literal open gives status
                // eq "open"; under a NOT the operator becomes != and the text is status ne "open".
                builder.append(fieldName).append(operatorSql(invert ? negatedOperator(x.getOperatorText()) : x.getOperatorText(), swapped));
                // A null literal is written bare whatever the column type.
                // Dates and timestamps are wrapped in @ marks, strings in double quotes unless the
                // operator is IN, and all others are written bare.
                if (operand instanceof LiteralExpression && ((LiteralExpression) operand).getValue().getType() == ValueType.NULL) {
                    builder.append(value);
                } else if (lo.column.getDataType() == Types.DATE || lo.column.getDataType() == Types.TIMESTAMP) {
                    builder.append("@").append(value).append("@");
                } else if (lo.column.getDataType() != Types.VARCHAR || x.getOperator() == ComparisonOperator.IN) {
                    builder.append(value);
                } else {
                    builder.append("\"").append(value).append("\"");
                }
            }
        }
    }

    /**
     * Builds order-by text from the request's items, which must be a DataOperation; items other
     * than plain properties are skipped. Each name is resolved through the request's properties,
     * then through the column's xPath or lowerFirst, and a leading $ is dropped. E.g. Name
     * descending then CreatedAt ascending gives name desc,createdAt asc.
     */
    public String buildOrderBy(StatementNode req) throws AdapterException {
        StringBuilder orderByBuilder = new StringBuilder();
        for (OrderByItem item : ((DataOperation) req).getOrderByItems()) {
            if (item.getExpression() instanceof LinkedProperty) {
                LinkedProperty expression = (LinkedProperty) item.getExpression();
                String propertyName = expression.getName();
                Property property = req.findProperty("", expression.getName());
                if (property != null) {
                    propertyName = property.getName();
                }
                String path = StringUtil.defaultString(ConnectionSettings.findColumn(propertyName, this.metadata).getAttribute("other:xPath"), "");
                if (path.contains("/")) {
                    throw ErrorFactory.createFormatted("500", "Ordering by nested values is not supported: {0}", new String[]{propertyName});
                }
                String fieldName = path.length() > 0 ? path : lowerFirst(propertyName);
                if (fieldName.charAt(0) == '$') {
                    fieldName = fieldName.substring(1);
                }
                String sortDir = "asc";
                if (item.getDirection() == SortDirection.Desc) {
                    sortDir = "desc";
                }
                if (orderByBuilder.length() > 0) {
                    orderByBuilder.append(",");
                }
                orderByBuilder.append(fieldName).append(" ").append(sortDir);
            }
        }
        return orderByBuilder.toString();
    }

    /**
     * Columns and literals are converted; any other expression, such as a list, gives a fresh
     * OperandInfo.
     */
    private OperandInfo operandOf(Expression expression) throws AdapterException {
        OperandInfo opInfo = new OperandInfo();
        if (expression instanceof LinkedProperty) {
            opInfo = columnOperand((LinkedProperty) expression);
        } else if (expression instanceof LiteralExpression) {
            opInfo = literalOperand((LiteralExpression) expression);
        }
        return opInfo;
    }

    /**
     * Maps string, number and boolean literals to their data types and keeps the value as text; a
     * NULL literal gets the NULL type and a null value.
     */
    private OperandInfo literalOperand(LiteralExpression x) {
        OperandInfo opInfo = new OperandInfo();
        FieldValue value = x.getValue();
        if (value.getType() == ValueType.STRING) {
            opInfo.type = ConnectionSettings.DataType.STRING;
        } else if (value.getType() == ValueType.NUMBER) {
            opInfo.type = ConnectionSettings.DataType.NUMBER;
        } else if (value.getType() == ValueType.BOOLEAN) {
            opInfo.type = ConnectionSettings.DataType.BOOLEAN;
        }
        opInfo.value = value.asString(null);
        if (value.getType() == ValueType.NULL) {
            opInfo.type = ConnectionSettings.DataType.NULL;
            opInfo.value = null;
        }
        return opInfo;
    }

    /**
     * Resolves a column reference, keeping its xPath attribute as the operand value.
     */
    private OperandInfo columnOperand(LinkedProperty x) throws AdapterException {
        OperandInfo opInfo = new OperandInfo();
        opInfo.type = ConnectionSettings.DataType.COLUMN;
        ColumnDef column = findColumn(x.getName());
        opInfo.column = column;
        if (column == null) {
            // Updated is accepted even without metadata and is given a DATE column so it
            // renders with @ marks; any other unknown column is refused.
            if (StringUtil.equalsIgnoreCase(x.getName(), "Updated")) {
                opInfo.value = "updated";
                opInfo.column = new ColumnDef("Updated", "Updated", Types.DATE, 2000);
            } else {
                throw ErrorFactory.createFormatted("500", "Unknown column [{0}].", new String[]{x.getName()});
            }
        } else {
            opInfo.value = column.getAttribute("other:xPath");
        }
        return opInfo;
    }

    /**
     * With swapped set, the operator is mirrored because the column was on the right: 5 < Col
     * becomes col gt 5.
     */
    private String operatorSql(String operator, boolean swapped) {
        String sqlOperator = "";
        if (swapped) {
            operator = reverseOperator(operator);
        }
        // Operators with no match here, including = and IS, map to eq; e.g. <= becomes le.
        if (operator.equals("!=") || operator.equals("IS NOT")) {
            sqlOperator = " ne ";
        } else if (operator.equals("<")) {
            sqlOperator = " lt ";
        } else if (operator.equals("<=")) {
            sqlOperator = " le ";
        } else if (operator.equals(">")) {
            sqlOperator = " gt ";
        } else if (operator.equals(">=")) {
            sqlOperator = " ge ";
        } else if (operator.equals("LIKE")) {
            sqlOperator = " like ";
        } else if (operator.equals("IN")) {
            sqlOperator = " in ";
        } else {
            sqlOperator = " eq ";
        }
        return sqlOperator;
    }

    /**
     * The operator that holds where this one does not, or null for IN and LIKE.
     */
    private String negatedOperator(String operator) {
        // Each operator sits beside its negation, so index i ^ 1 picks the partner: < at 2 gives
        // >= at 3, and >= at 3 gives < at 2.
        String[] pairs = { "=", "!=", "<", ">=", ">", "<=", "IS", "IS NOT" };
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].equals(operator)) return pairs[i ^ 1];
        }
        return null;
    }

    /**
     * Mirrors inequalities for a swapped comparison; =, != and the rest read the same both ways
     * and are kept.
     */
    private String reverseOperator(String operator) {
        String returnValue = operator;
        if (operator.equals(">=")) {
            returnValue = "<=";
        } else if (operator.equals("<=")) {
            returnValue = ">=";
        } else if (operator.equals(">")) {
            returnValue = "<";
        } else if (operator.equals("<")) {
            returnValue = ">";
        }
        return returnValue;
    }

    /**
     * Lowers only the first character: OrderId becomes orderId, X becomes x, and null becomes an
     * empty string.
     */
    protected String lowerFirst(String value) throws AdapterException {
        if (value == null) {
            return "";
        }
        if (value.length() <= 1) {
            return value.toLowerCase();
        }
        return String.valueOf(Character.toLowerCase(value.charAt(0))) + value.substring(1);
    }

    /**
     * Builds a comma-separated list of selected columns, all in lower case, e.g. OrderId and Total
     * give orderid,total. Wildcard and hidden properties are skipped, and a repeated name is
     * written once.
     */
    private String buildSelectList() throws AdapterException {
        StringBuffer select = new StringBuffer();
        if ((this.request instanceof SelectRequest) && this.request.getProperties() != null) {
            ArrayList optimizedColumns = new ArrayList();
            for (Property property : this.request.getProperties()) {
                if (!(property instanceof WildcardProperty) && !(property instanceof HiddenProperty)) {
                    if (property instanceof RawExpressionProperty) {
                        this.clientEvaluation = true;
                        return "";
                    }
                    String displayName = resolveName(property.getName());
                    if (!optimizedColumns.contains(displayName)) {
                        // A path such as a/b records a in nestedNames, and any nested name makes
                        // the whole select list empty.
                        if (displayName.indexOf('/') > 0) {
                            String nested = displayName.substring(0, displayName.indexOf('/'));
                            if (!this.nestedNames.contains(nested)) {
                                this.nestedNames.add(nested);
                            }
                        } else {
                            optimizedColumns.add(displayName);
                        }
                        if (select.length() > 0) {
                            select.append(",");
                        }
                        // A leading $ is removed before the name is written.
                        if (displayName.charAt(0) == '$') {
                            displayName = displayName.substring(1);
                        }
                        select.append(displayName.toLowerCase());
                    }
                }
            }
        }
        if (this.nestedNames.size() > 0) {
            return "";
        }
        return select.toString();
    }

    /**
     * Uses the column's xPath or name when the column is known, and otherwise the name as given.
     */
    private String resolveName(String displayName) throws AdapterException {
        String newDisplayName = displayName;
        ColumnDef columnFound = findColumn(displayName);
        if (columnFound != null) {
            newDisplayName = resolvedPath(columnFound);
        }
        return newDisplayName;
    }

    private String resolvedPath(ColumnDef col) {
        String path = "";
        if (col != null) {
            path = col.getAttribute("other:xPath");
            if (StringUtil.isNullOrEmpty(path)) {
                path = col.getName();
            }
        }
        return path;
    }

    /**
     * Returns null when metadata is missing or empty, or when the lookup throws.
     */
    private ColumnDef findColumn(String displayName) throws AdapterException {
        ColumnDef column = null;
        try {
            if (this.metadata != null && !this.metadata.isEmpty()) {
                column = this.metadata.getColumn(displayName);
            }
        } catch (Exception e) {
        }
        return column;
    }
}
