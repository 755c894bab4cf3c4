/*
 * Derives a column-size value from one metadata row by reading its DataType, DisplaySize and
 * NumericPrecision columns. It also caches a single integer NumericMetadata for the value it
 * produces.
 */
package VallaVio;

import java.sql.Types;

/** Computes the column size value of a metadata row. */
class ColumnSizeMetadata extends MetadataBase {

    private NumericMetadata metadataCache;

    @Override
    public Object getColumnSize(MetadataContext context, ResultSet result)
    throws Exception {
        // Defaults apply when a column is absent: VARCHAR type, size 2000 and zero digits. A size
        // or precision that is present but unparsable becomes -1.
        int fieldType = Types.VARCHAR;
        int columnSize = 2000;
        int decimalDigits = 0;

        ColumnSet format = new ColumnSet(result.getColumns());
        int fieldTypeIndex = format.indexOf("DataType", null);

        if (fieldTypeIndex > -1)
            fieldType = ((Integer)result.getConvertedValue(fieldTypeIndex, Types.INTEGER)).intValue();

        int columnSizeIndex = format.indexOf("DisplaySize", null);

        if (columnSizeIndex > -1)
            columnSize = StringUtil.parseIntOrDefault((String)result.getConvertedValue(columnSizeIndex, Types.VARCHAR), -1);

        int decimalDigitsIndex = format.indexOf("NumericPrecision", null);

        if (decimalDigitsIndex > -1)
            decimalDigits = StringUtil.parseIntOrDefault((String)result.getConvertedValue(decimalDigitsIndex, Types.VARCHAR), -1);

        // A size of -1 yields null. Numeric types return the NumericPrecision value instead of the
        // size, e.g. INTEGER with DisplaySize 11 and NumericPrecision 10 gives 10. Every other
        // type, listed or not, gives the size.
        if (columnSize > -1)
            switch (fieldType) {
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.DOUBLE:
                    return(decimalDigits);

                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.VARCHAR:
                case Types.BOOLEAN:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.OTHER:
                case Types.JAVA_OBJECT:
                case Types.BLOB:
                    return(columnSize);
            }
        else
            return(null);

        return(columnSize);
    } //getColumnSize()

    @Override
    public NumericMetadata getMetadata(MetadataContext context)
    throws Exception {
        // Computed on the first call only; later calls return it whatever context is passed.
        if (metadataCache == null) {
            int[] precision = PrecisionCalculator.calculate(context.getSource(), Types.INTEGER, null, null, null, false);
            metadataCache = new NumericMetadata(Types.INTEGER, precision[0], precision[1], precision[2]);
        }

        return(metadataCache);
    }

} // ColumnSizeMetadata
