package VallaVio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The result columns of a query's items: a bound column under the item's alias; JSON_COUNT an
 * INTEGER, JSON_AVG, JSON_SUM, JSON_MAX and JSON_MIN a DOUBLE, anything else VARCHAR.
 */
public class ColumnResolver {
    private DataOperation root;

    /** The columns depend on the query alone, whatever the provider. */
    public ColumnResolver(Provider provider, DataOperation root) {
        this.root = root;
    }

    public List<ColumnDef> resolve() throws Exception {
        List<ColumnDef> columns = new ArrayList<ColumnDef>();
        for (ExpressionItem item : root.getItems()) {
            // The alias wins over the name for both the column name and label.
            String name = item.getAlias() != null ? item.getAlias() : item.getName();
            int type = Types.VARCHAR;
            // A linked property with no bound column stays VARCHAR.
            if (item instanceof LinkedProperty && ((LinkedProperty) item).getColumn() != null) {
                type = ((LinkedProperty) item).getColumn().getSqlType();
            } else if (item instanceof FunctionProperty) {
                type = ExtractNode.typeOf(item.getName());
            }
            // Size is 0 for every column built here.
            ColumnDef column = new ColumnDef(name, name, type, 0);
            // Positions follow item order from 0.
            column.setIndex(columns.size());
            columns.add(column);
        }
        return columns;
    }
}
