/*
 * Lists the database metadata kinds, from catalogs through foreign keys, plus a root kind.
 */
package VallaVio;

enum MetaDataKind {
    Catalogs,
    Schemas,
    Tables,
    Views,
    Procedures,
    Columns,
    Indexes,
    SpParameters,
    PrimaryKeys,
    ImportedForeignKeys,
    ExportedForeignKeys,
    Root
}
