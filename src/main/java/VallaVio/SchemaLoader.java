package VallaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tables a statement's source reads.
 */
public class SchemaLoader {
    /** The source's table; none for no source. */
    public static List<SchemaInfo> load(TableRef source) {
        List<SchemaInfo> tables = new ArrayList<SchemaInfo>();
        // Gives at most one entry: the source's own schema.
        if (source != null) tables.add(source.getSchema());
        return tables;
    }
}
