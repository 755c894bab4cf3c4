package VallaVio;

/**
 * Computes a metadata column from the rows of a metadata result.
 */
public abstract class MetadataBase {
    /**
     * Computes the column's value from the metadata rows in result; both methods may throw.
     */
    public abstract Object getColumnSize(MetadataContext context, ResultSet result) throws Exception;

    public abstract NumericMetadata getMetadata(MetadataContext context) throws Exception;
}
