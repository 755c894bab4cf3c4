/*
 * Turns a table-style query into requests against an SData REST resource and feeds the results
 * back as rows. execute copies the input parameters, loads the column schema and derives the key
 * field and the date, time, XPath and prefix lookups through mapColumns. For reads it sets JSON
 * response paths and a query string and sends one request, or one per collected key. For writes it
 * builds paired XML field paths and values with addUpdateFields and addFieldsFromMap, and updates
 * first fetch the entity's modify URL through requestModifyUrl. handleResponse is the callback for
 * every send made here, and the fetchingModifyUrl flag decides which of its two branches runs.
 */
package VallaVio;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SDataEntityAdapter implements IReceiver, IAdapter {

  /**
   * Contact name parts, in this order. On a contacts update the parts that are not being written
   * are read back from the server, so they can be sent again with the update.
   */
  private static final String[] contactNameFields = { "Title", "FirstName", "MiddleName", "FamilyName", "Suffix" };
  /**
   * Current values of the contact name parts that are not being written. requestModifyUrl fills
   * the keys with empty strings, handleResponse fills the values, and the UPDATE branch of execute
   * writes them back.
   */
  private Hashtable<String, String> extraFields = new Hashtable<String, String>();

  /**{@inheritDoc}*/
  @Override
  public String getName() {
    return null;
  }

  /**
   * State set up by execute and read by every other method. None of these are ready until execute
   * has run.
   */
  protected RequestContext context;
  protected String resource;
  protected String singularResource;
  /**
   * JSON path prefix for each returned record, "/json/$resources/" unless the input sets
   * RepeatElement.
   */
  protected String repeatElement;
  protected String subRepeatElement;
  /**
   * Name of the first key column found by mapColumns. It stays empty if the schema has no key
   * column.
   */
  protected String keyField = "";

  protected ColumnDef[] columns;
  protected MessageMap fieldValues;
  protected Vector childTables = new Vector();
  protected Operation operation;
  protected QueryDef query;

  protected Connection connection;
  protected MessageMap requestParams = null;
  /**
   * Lower-case column names that are mapped as JSON arrays rather than single values when response
   * paths are loaded.
   */
  protected ArrayList<String> listFieldNames = new ArrayList();
  protected ArrayList<String> dateFieldNames = new ArrayList();
  protected ArrayList<String> timeFieldNames = new ArrayList();
  /**
   * Custom XPath, required-if-present marker and prefix for each column. The XPath and prefix maps
   * use lower-case column names as keys, while requiredFields uses the name as declared.
   */
  protected Hashtable<String, String> fieldXPaths = new Hashtable();
  protected Hashtable<String, String> requiredFields = new Hashtable();
  protected Hashtable<String, String> fieldPrefixes = new Hashtable();
  /**
   * Rows written so far for this query. It is seeded from the first part of the rows@next marker
   * when a later page is requested.
   */
  protected int startIndex = 0;
  /**
   * Row limit from the query. A value of -1 means no limit.
   */
  protected int maxItems = -1;
  /**
   * True only while requestModifyUrl's send call runs, so a response handled during that call
   * updates modifyUrl instead of writing a row.
   */
  protected boolean fetchingModifyUrl = false;
  protected String modifyUrl = "";

  protected ColumnSet columnSchema;

  /**Execute the SDataEntityAdapter.
   * @param context The RequestContext which allows you to access connections, the query and other Agent Services.
   * @throws AdapterException
  */
  @Override
  public void execute(RequestContext context)
    throws AdapterException
  {
    // A fresh message is filled from the input so that the settings below do not change the
    // caller's input map.
    this.context = context;
    this.requestParams = this.context.createMessage();
    this.requestParams.putAll(this.context.getInput());

    ParameterDefaults.apply(this.context, this.requestParams);
    this.connection = ((Connection)this.context.getAttribute("connection"));
    this.query = ((QueryDef)this.context.getAttribute("query"));

    StringUtil.setErrorPaths(this.requestParams, new String[] { "/diagnosis/sdata:sdataCode" }, new String[] { "/diagnosis/sdata:message" }, null, null, null, null, null, "xml");

    // A paging marker has the form "rowsWritten|serverStartIndex". For example, "40|41" resumes
    // with startIndex 40 and asks the server for items starting at 41.
    String nextPage = "";
    if (!StringUtil.isEmpty(this.requestParams.get("rows@next"))) {
      String[] pageParts = StringUtil.split(this.requestParams.get("rows@next"), "|");
      this.startIndex = StringUtil.toInt(pageParts[0], 0);
      nextPage = pageParts[1];
    }

    this.operation = this.query.getOperation();

    this.resource = StringUtil.valueOrDefault(this.requestParams.get("Resource"), "");
    if (StringUtil.isEmpty(this.resource)) {
      throw ErrorFactory.create("500", "Resource must be set.");
    }

    // The singular form names the payload element in write responses. For example, "Opportunities"
    // becomes "Opportunity" and "Contacts" becomes "Contact".
    if (this.resource.endsWith("ies"))
    {
      this.singularResource = (this.resource.substring(0, this.resource.length() - 3) + "y");
    }
    else this.singularResource = this.resource.substring(0, this.resource.length() - 1);

    this.repeatElement = StringUtil.valueOrDefault(this.requestParams.get("RepeatElement"), "/json/$resources/");
    this.requestParams.set("RepeatElement", this.repeatElement);

    this.subRepeatElement = StringUtil.valueOrDefault(this.requestParams.get("SubRepeatElement"), "");

    // Column metadata must be loaded before mapColumns and the filter builder run, because both
    // read it.
    this.columnSchema = ConnectionSettings.getColumnSet(context, this.query.getTable().getName());
    this.columns = this.columnSchema.getColumns();
    loadColumns();

    ODataFilterBuilder filterBuilder = new ODataFilterBuilder(this.columnSchema, this.query.getTable(), this.query.getOperation());
    filterBuilder.execute();

    // mapColumns must run before any request is built, because it sets keyField and the per-column
    // lookups used by the write paths and loadResponsePaths.
    mapColumns();

    Hashtable queryItems = new Hashtable();

    StringBuilder url = new StringBuilder(StringUtil.valueOrDefault(this.requestParams.get("URL"), ""));
    if (url.lastIndexOf("/") != url.length() - 1) {
      url.append("/");
    }
    url.append(this.resource);

    if (this.operation.equals(Operation.SELECT)) {
      // The query's row limit also becomes MaxOutputItems when it converts to a non-empty string.
      String maxOutputItems = StringUtil.valueOrDefault(StringUtil.fromInt(this.query.getLimits().getMaxRows()), "");
      
      if (!StringUtil.isEmpty(maxOutputItems)) {
        this.requestParams.set("MaxOutputItems", StringUtil.valueOrDefault(maxOutputItems, ""));
      }

      if (!StringUtil.isEmpty(this.requestParams.get("MaxOutputItems"))) {
        this.maxItems = this.query.getLimits().getMaxRows();
        // The page size is trimmed so the last page stops at the limit. For example, with maxItems
        // 50, startIndex 40 and PageSize 25, the remaining 10 rows win and PageSize becomes "10".
        if ((this.maxItems > 0) && (this.maxItems - this.startIndex < StringUtil.toInt(this.requestParams.get("PageSize"), -1))) {
          this.requestParams.set("PageSize", StringUtil.fromInt(this.maxItems - this.startIndex));
        }
      }

      loadResponsePaths(this.requestParams);

      String nestedString = "";
      // When the filter must be evaluated on the client, Include passes through unchanged.
      // Otherwise only names that are both requested and known to the filter builder are kept. For
      // example, Include "a,b" with nested names [b,c] gives "b".
      if (filterBuilder.clientEvaluation) {
        nestedString = StringUtil.valueOrDefault(this.requestParams.get("Include"), "");
      } else {
        String[] requestedNestedFields = StringUtil.split(StringUtil.valueOrDefault(this.requestParams.get("Include"), ""), ",");

        for (String nestedField : filterBuilder.getNestedNames()) {
          for (int nestedIndex = 0; nestedIndex < requestedNestedFields.length; nestedIndex++) {
            if (requestedNestedFields[nestedIndex].equals(nestedField))
            {
              if (nestedString.length() > 0) {
                nestedString = nestedString + ",";
              }
              nestedString = nestedString + nestedField;
            }
          }
        }
      }

      // Empty items are dropped later by buildQueryString, so any of these may be blank.
      queryItems.put("select", filterBuilder.getSelectList());
      queryItems.put("where", filterBuilder.getFilter());
      queryItems.put("include", nestedString);
      queryItems.put("startIndex", StringUtil.valueOrDefault(nextPage, ""));
      queryItems.put("count", StringUtil.valueOrDefault(this.requestParams.get("PageSize"), ""));
      queryItems.put("orderBy", filterBuilder.getOrderBy());

      String queryString = buildQueryString(queryItems);

      // When the filter resolved to specific key values, one request is sent per key to
      // "base('key')?query". Each response reaches handleResponse in turn, and the URL is rebuilt
      // from baseUrl on every pass.
      if (filterBuilder.getCollectedValues().size() > 0) {
        String baseUrl = url.toString();
        for (String keyItem : filterBuilder.getCollectedValues()) {
          url.setLength(0);
          url.append(baseUrl);
          url.append("('").append(StringUtil.urlEncode(keyItem, false)).append("')");
          url.append("?").append(queryString);

          this.requestParams.set("URL", url.toString());
          this.context.send(new JsonResponseHandler(), this.requestParams, this);
        }
      } else {
        url.append("?").append(queryString);
        this.requestParams.set("URL", url.toString());
        this.context.send(new JsonResponseHandler(), this.requestParams, this);
      }
    }
    else if (this.operation.equals(Operation.INSERT)) {
      // On insert, the whole resource collection URL is the target, and the fields become XML
      // path/value pairs.
      addUpdateFields(this.requestParams, this.query.getInsert().getProperties());

      this.requestParams.set("URL", url.toString());
      this.requestParams.set("Operation", "INSERT");

      // The uuid attribute of the returned payload element is mapped back onto the key field, so
      // the written row carries the server's key.
      this.requestParams.set("XMLResponsePath#", "/entry/payload/" + this.singularResource + "@uuid");
      this.requestParams.set("XMLResponseAttrName#", this.keyField);

      this.context.send(new RequestWrapper(new SdataSender()), this.requestParams, this);
    } else if (this.operation.equals(Operation.UPDATE)) {
      // Updates need the key value from the WHERE clause to address the entity. An empty key is
      // rejected before any request is sent.
      String keyValue = StringUtil.valueOrDefault(ConnectionSettings.getKeyValue(this.query.getUpdate().getWhere(), this.keyField), "");
      if (StringUtil.isEmpty(keyValue)) {
        throw ErrorFactory.createFormatted("500", "{0} must be set.", new String[] { this.keyField });
      }
      // The modify URL must be fetched first, because it also fills extraFields, which are added
      // before the written properties and the filter's update values.
      requestModifyUrl(this.requestParams, url.toString() + "('" + StringUtil.urlEncode(keyValue, false) + "')");
      addFieldsFromMap(this.requestParams, this.extraFields);
      addUpdateFields(this.requestParams, this.query.getUpdate().getProperties());
      addFieldsFromMap(this.requestParams, filterBuilder.getUpdateValues());

      this.requestParams.set("URL", this.modifyUrl);
      this.requestParams.set("Operation", "UPDATE");

      this.requestParams.set("XMLResponsePath#", "/entry/payload/" + this.singularResource + "@uuid");
      this.requestParams.set("XMLResponseAttrName#", this.keyField);

      this.context.send(new RequestWrapper(new SdataSender()), this.requestParams, this);
    }
    else if (this.operation.equals(Operation.DELETE)) {
      // Deletes address the entity directly by its quoted, URL-encoded key, with no payload
      // fields.
      String keyValue = StringUtil.valueOrDefault(ConnectionSettings.getKeyValue(this.query.getDelete().getWhere(), this.keyField), "");
      if (StringUtil.isEmpty(keyValue)) {
        throw ErrorFactory.createFormatted("500", "{0} must be set.", new String[] { this.keyField });
      }
      this.requestParams.set("URL", url.toString() + "('" + StringUtil.urlEncode(keyValue, false) + "')");
      this.requestParams.set("Operation", "DELETE");

      this.requestParams.set("XMLResponsePath#", "/entry/payload/" + this.singularResource + "@uuid");
      this.requestParams.set("XMLResponseAttrName#", this.keyField);

      this.context.send(new RequestWrapper(new SdataSender()), this.requestParams, this);
    }
    else {
      throw ErrorFactory.create("500", "Only get, post, put, and delete are valid actions.");
    }
  }

  /**
   * Reads the column definitions for the table's catalog, schema and table name from the
   * connection.
   */
  private ColumnDef[] loadColumns() throws AdapterException
  {
    SchemaInfo schemaInfo = this.query.getTable().getSchemaInfo();
    return ConnectionSettings.getColumns(this.connection, schemaInfo.getCatalog(), schemaInfo.getSchema(), schemaInfo.getTable());
  }

  /**
   * @param parameters in the input message
   * @throws AdapterException
   */
  @Override
  public void handleResponse(MessageMap parameters)
    throws AdapterException
  {
    // Branch taken only during requestModifyUrl: the entity's own URL and the current values of
    // any requested contact name parts are captured instead of writing a row.
    if (this.fetchingModifyUrl) {
      this.modifyUrl = StringUtil.valueOrDefault(parameters.get("ModifyUrl"), "");

      // The query string is stripped so the URL can be used as a plain update target.
      int modifyQueryStringIndex = this.modifyUrl.indexOf('?');
      if (modifyQueryStringIndex > 0) {
        this.modifyUrl = this.modifyUrl.substring(0, modifyQueryStringIndex);
      }

      // Only keys already present in extraFields are filled, so these are exactly the name parts
      // requestModifyUrl asked for. A missing value becomes an empty string.
      Enumeration addFieldKeys = this.extraFields.keys();
      while (addFieldKeys.hasMoreElements()) {
        String fieldName = (String)addFieldKeys.nextElement();
        this.extraFields.put(fieldName, StringUtil.valueOrDefault(parameters.get(fieldName), ""));
      }
    }
    else {
      // Date and time columns are brought into a fixed text form before the row is written.
      normalizeDates(this.dateFieldNames, parameters, "yyyy-MM-dd", "0001-01-01");
      normalizeDates(this.timeFieldNames, parameters, "HH:mm:ss", "00:00:00");

      // Rows beyond the limit are dropped without writing. For example, with maxItems 10 the
      // eleventh call raises startIndex to 11 and returns.
      this.startIndex += 1;
      if ((this.startIndex > this.maxItems) && (this.maxItems >= 0)) return;

      // Worked case: StartIndex 1 and ItemsPerPage 25 give 26. With no limit and TotalResults 60,
      // 26 is at or below 60, so a marker like "startIndex|26" is set on the row.
      int nextItemStartIndex = StringUtil.toInt(parameters.get("StartIndex"), 0) + StringUtil.toInt(parameters.get("ItemsPerPage"), 0);
      // The start index is 1-based, so the next page exists while its start is at or below the row
      // limit, or, with no limit, at or below TotalResults. A missing TotalResults counts as -1, so
      // no marker is set.
      if ((this.maxItems >= nextItemStartIndex) || ((this.maxItems < 0) && (nextItemStartIndex <= StringUtil.toInt(parameters.get("TotalResults"), -1)))) {
        parameters.set("rows@next", this.startIndex + "|" + StringUtil.fromInt(nextItemStartIndex));
      }

      // The marker is set on the parameters before writeRow, so it is part of the row written
      // here.
      this.context.writeRow();
    }
  }

  /**
   * Rewrites each non-empty date or time field in place using outputStyle. Values at or below the
   * fixed millisecond threshold are replaced by defaultInvalidDate instead of being formatted.
   */
  private void normalizeDates(ArrayList<String> dateFields, MessageMap parameters, String outputStyle, String defaultInvalidDate) throws AdapterException
  {
    for (String field : dateFields) {
      if (!StringUtil.isEmpty(parameters.get(field))) {
        String fieldValue = parameters.get(field);

        // Slash-separated values go through the general parser, and everything else is parsed as
        // ISO.
        int formatIndex = fieldValue.indexOf('/');

        DateTime dt = null;

        if (formatIndex > 0)
          dt = DateTime.parse(fieldValue, false, true);
        else
        {
          dt = DateTime.parseIso(fieldValue, true);
        }

        // For example, a parsed time value "14:05:09" is formatted as "14:05:09" with the
        // "HH:mm:ss" style, while a value at or below the threshold becomes "00:00:00".
        long dtMilliseconds = dt.getMillis();
        if (dtMilliseconds <= -62135596800000L) fieldValue = defaultInvalidDate; else {
          fieldValue = dt.format(outputStyle);
        }
        parameters.set(field, fieldValue);
      }
    }
  }

  /**
   * True only when the update target is named contacts (in any case) and at least one written
   * property matches a contact name part.
   */
  private boolean hasContactNameFields()
  {
    if (StringUtil.equalsIgnoreCase(this.query.getUpdate().getName(), "contacts")) {
      for (Property column : this.query.getUpdate().getProperties()) {
        for (String contactNameField : SDataEntityAdapter.contactNameFields) {
          if (StringUtil.equalsIgnoreCase(column.getName(), contactNameField)) {
            return true;
          }
        }
      }
    }
    else return false;

    return false;
  }

  /**
   * Sends a select-only read of the entity to learn its modify URL ($url) and, for contacts, the
   * current values of the unwritten name parts. The result is left in modifyUrl and extraFields
   * for execute.
   */
  private void requestModifyUrl(MessageMap parameters, String url)
    throws AdapterException
  {
    String getModifyUrlFields = url + "?select=";

    // A copy of the parameters is used so the response paths added here do not leak into the
    // update request.
    MessageMap getModifyUrlParams = this.context.createMessage();
    getModifyUrlParams.putAll(parameters);

    getModifyUrlParams.set("JSONResponsePath#1", "/json/$resources/$url");
    getModifyUrlParams.set("JSONResponseAttrName#1", "ModifyUrl");

    // The name parts that are already being written are removed, and the rest are selected. For
    // example, writing only FirstName selects "title,middleName,familyName,suffix" and puts those
    // four keys into extraFields.
    if (hasContactNameFields()) {
      Vector nameFields = StringUtil.toVector(SDataEntityAdapter.contactNameFields);
      for (Property column : this.query.getUpdate().getProperties()) {
        if (nameFields.indexOf(column.getName()) >= 0) {
          nameFields.remove(nameFields.indexOf(column.getName()));
        }
      }
      for (int nameIndex = 0; nameIndex < nameFields.size(); nameIndex++) {
        getModifyUrlFields = getModifyUrlFields + lowerFirst((String)nameFields.elementAt(nameIndex)) + (nameIndex == nameFields.size() - 1 ? "" : ",");

        getModifyUrlParams.set("JSONResponsePath#" + nameIndex + 2, "/json/$resources/" + lowerFirst((String)nameFields.elementAt(nameIndex)));
        getModifyUrlParams.set("JSONResponseAttrName#" + nameIndex + 2, (String)nameFields.elementAt(nameIndex));
        this.extraFields.put((String)nameFields.elementAt(nameIndex), "");
      }
    }

    getModifyUrlParams.set("URL", getModifyUrlFields);

    // The flag surrounds the send so handleResponse stores the modify URL instead of writing a
    // row. It is cleared afterwards so later responses are treated normally.
    this.fetchingModifyUrl = true;
    this.context.send(new JsonResponseHandler(), getModifyUrlParams, this);
    this.fetchingModifyUrl = false;

    // An empty modify URL means the entity could not be read, so the update stops here.
    if (this.modifyUrl.length() == 0) {
      throw ErrorFactory.create("500", "Unable to retrieve Update URL.");
    }

    // Use the host of the request URL in the returned modify URL.
    String connectionHost = null;
    int srcPort = url.indexOf(':', 7);
    if (srcPort > 0) {
      if (url.toLowerCase().startsWith("https://")) {
        connectionHost = url.substring(8, srcPort);
      }
      else if (url.toLowerCase().startsWith("http://")) {
        connectionHost = url.substring(7, srcPort);
      }

      if (connectionHost != null) {
        int modForwarderPort = this.modifyUrl.indexOf(':', 7);
        if (modForwarderPort > 0) {
          if (this.modifyUrl.toLowerCase().startsWith("https://"))
            this.modifyUrl = ("https://" + connectionHost + this.modifyUrl.substring(modForwarderPort));
          else if (this.modifyUrl.toLowerCase().startsWith("http://"))
            this.modifyUrl = ("http://" + connectionHost + this.modifyUrl.substring(modForwarderPort));
        }
      }
    }
  }

  /**
   * The key field is the first key column, in schema order. Field lookups are keyed by the
   * lower-case column name.
   */
  private void mapColumns()
    throws AdapterException
  {
    // Each column is classified once. The results feed loadResponsePaths, addUpdateFields,
    // addFieldsFromMap, checkRequiredFields and normalizeDates.
    for (ColumnDef column : this.columns) {
      boolean isList = false;
      boolean isDate = column.getSqlType() == Types.DATE;
      boolean isTime = column.getSqlType() == Types.TIME;
      boolean isKey = column.isKey();
      // The other:requiredIfPresent value is matched later against "Post" or "Put" in
      // checkRequiredFields.
      String requiredIfPresent = StringUtil.valueOrDefault(column.getAttribute("other:requiredIfPresent"), "");

      String columnName = column.getName();
      String columnKeyName = columnName.toLowerCase();

      String xPath = StringUtil.valueOrDefault(column.getAttribute("other:xPath"), "");
      String columnPrefix = StringUtil.valueOrDefault(column.getAttribute("other:colPrefix"), "");

      if ((isKey) && (StringUtil.isEmpty(this.keyField))) {
        this.keyField = columnName;
      }

      // DATE and TIME columns are kept apart because normalizeDates formats them differently.
      if (isDate) {
        this.dateFieldNames.add(columnName);
      } else if (isTime) {
        this.timeFieldNames.add(columnName);
      }
      if (!StringUtil.isEmpty(requiredIfPresent)) {
        this.requiredFields.put(columnName, requiredIfPresent);
      }
      if (!StringUtil.isEmpty(xPath)) {
        this.fieldXPaths.put(columnKeyName, xPath);
      }

      if (!StringUtil.isEmpty(columnPrefix)) {
        this.fieldPrefixes.put(columnKeyName, columnPrefix);
      }

      if ((isList) && 
        (!StringUtil.isEmpty(xPath))) {
        String adjustedPath = xPath;

        if (!adjustedPath.startsWith("/")) {
          adjustedPath = this.repeatElement + "/" + adjustedPath;
        }

        if ((StringUtil.isEmpty(adjustedPath)) || (StringUtil.isEmpty(this.subRepeatElement)) || (!adjustedPath.startsWith(this.subRepeatElement)))
          this.listFieldNames.add(columnKeyName);
      }
    }
  }

  /**
   * Adds one path/name pair for each column with an XPath, then three pairs for page metadata. The
   * metadata pairs give handleResponse TotalResults, StartIndex and ItemsPerPage.
   */
  private void loadResponsePaths(MessageMap parameters)
    throws AdapterException
  {
    for (ColumnDef column : this.columns) {
      String columnName = column.getName();
      String xPath = StringUtil.valueOrDefault(column.getAttribute("other:xPath"), "");

      if (!StringUtil.isEmpty(xPath)) {
        String adjustedPath = xPath;

        if (!adjustedPath.startsWith("/")) {
          // Relative paths hang under the repeat element, with exactly one slash between them. For
          // example, "/json/$resources/" and "name" give "/json/$resources/name".
          adjustedPath = this.repeatElement + (this.repeatElement.endsWith("/")
            ? ""
            : "/") + adjustedPath;
        }

        if (!this.listFieldNames.contains(columnName.toLowerCase())) {
          // Each path is set just before its attribute name, so the two settings stay paired.
          parameters.set("JSONResponsePath#", adjustedPath);
          parameters.set("JSONResponseAttrName#", columnName);
        }
        else {
          parameters.set("JSONArrayResponsePath#", adjustedPath);
          parameters.set("JSONArrayResponseAttrName#", columnName);
        }

        // The raw description is also captured under original_description, alongside the mapped
        // path for the same column.
        if (columnName.toLowerCase().equals("description")) {
          parameters.set("JSONResponsePath#", this.repeatElement + (this.repeatElement.endsWith("/")
            ? ""
            : "/") + "description");

          parameters.set("JSONResponseAttrName#", "original_description");
        }
      }
    }
    parameters.set("JSONResponsePath#", "/json/$totalResults");
    parameters.set("JSONResponseAttrName#", "TotalResults");

    parameters.set("JSONResponsePath#", "/json/$startIndex");
    parameters.set("JSONResponseAttrName#", "StartIndex");

    parameters.set("JSONResponsePath#", "/json/$itemsPerPage");
    parameters.set("JSONResponseAttrName#", "ItemsPerPage");
  }

  /**
   * Turns written properties into RequestFieldXPath#/RequestFieldValue# pairs under
   * "/entry/sdata:payload/crm:<singular>". On insert, aggregate columns are expanded from their
   * child tables first. Read-only columns are rejected with an error.
   */
  private void addUpdateFields(MessageMap parameters, PropertyList<Property> values)
    throws AdapterException
  {
    // Maps each lower-case writable column name to its element name with a lower-case first
    // letter. For example, "FirstName" maps to "firstName".
    Hashtable sdataFields = new Hashtable();
    Hashtable checkIfAdded = new Hashtable();
    boolean isInsert = this.operation.equals(Operation.INSERT);

    for (int columnIndex = 0; columnIndex < this.columns.length; columnIndex++) {
      if (!StringUtil.toBoolean(StringUtil.asString(this.columns[columnIndex].getReadOnly()), false)) {
        sdataFields.put(this.columns[columnIndex].getName().toLowerCase(), lowerFirst(this.columns[columnIndex].getName()));
      }

    }

    String sdataElement = "crm:";

    String basePath = "/entry/sdata:payload/" + sdataElement + this.singularResource;

    ArrayList addedChildReferences = new ArrayList();

    // Child tables are loaded once per adapter, and each aggregate column is written as child rows
    // and then skipped in the loop below.
    if (isInsert) {
      if (this.childTables.size() == 0) {
        loadChildTables();
      }

      for (int childTableIndex = 0; childTableIndex < this.childTables.size(); childTableIndex++) {
        ChildTableInfo tempChildTable = (ChildTableInfo)this.childTables.get(childTableIndex);
        addChildTableFields(parameters, tempChildTable, basePath, sdataElement);
        addedChildReferences.add(tempChildTable.column.toLowerCase());
      }
    }

    for (int writeValueIndex = 0; writeValueIndex < values.size(); writeValueIndex++) {
      Property writeValue = values.get(writeValueIndex);

      if (this.columnSchema.isReadOnly(writeValue.getName())) {
        throw ErrorFactory.createFormatted("500", "The  column [{0}] is ReadOnly and cannot be modified.", new String[] { writeValue.getName() });
      }

      // An aggregate column was written above as its child rows.
      if (addedChildReferences.contains(writeValue.getName().toLowerCase())) continue;

      FieldValue tempValue = null;
      String fieldValue = "";
      try {
        if (writeValue.isLinked()) {
          fieldValue = ((LinkedProperty)writeValue).getExpression().evaluate().asString(null);
        } else {
          tempValue = writeValue.getValue();

          if (tempValue.getType() == ValueType.NULL)
            fieldValue = null;
          else {
            fieldValue = tempValue.asString(null);
          }
        }
      }
      catch (Exception baseEx) {
        throw new AdapterException("", ExceptionUtil.getMessage(baseEx));
      }

      // A property name, ignoring case, may appear only once. Repeated list items must differ by
      // their "#" suffix.
      if (checkIfAdded.containsKey(writeValue.getName().toLowerCase())) {
        throw ErrorFactory.create("500", "If you wish to update multiple line items, you must use the hash notation; for example, LineItem_Description#1 or LineItem_Description#2.");
      }

      checkIfAdded.put(writeValue.getName().toLowerCase(), "");

      // On insert, empty values are skipped unless the column is a VARCHAR, so empty strings are
      // still sent for text columns. On update, empty values are always sent.
      if ((!StringUtil.equalsIgnoreCase(writeValue.getName(), this.keyField)) && ((!isInsert) || (!StringUtil.isEmpty(fieldValue)) || (this.columnSchema.getSqlType(writeValue.getName()) == Types.VARCHAR)))
      {
        // A "#" suffix selects a list item. For example, "Phone#2" gives the column "phone" and
        // the list name "2", which becomes "[2]" in the path.
        int columnNameIndex = writeValue.getName().indexOf('#');
        String columnName = "";
        String listName = "";
        if (columnNameIndex > 0) {
          columnNameIndex = writeValue.getName().indexOf('#');
          columnName = writeValue.getName().substring(0, columnNameIndex).toLowerCase();
          listName = writeValue.getName().substring(columnNameIndex + 1);
        } else {
          columnName = writeValue.getName().toLowerCase();
        }

        String columnKeyName = columnName;

        StringBuilder fieldPath = new StringBuilder();

        fieldPath.append(basePath);

        if (this.fieldXPaths.containsKey(columnKeyName)) {
          String fieldCustomPath = this.fieldXPaths.get(columnKeyName);
          String fieldCustomPrefix = StringUtil.valueOrDefault(this.fieldPrefixes.get(columnKeyName), "");

          // The required-field check runs only for columns with a custom XPath, and
          // checkRequiredFields returns at once when no prefix is set.
          checkRequiredFields(fieldValue, writeValue.getName(), fieldCustomPrefix);

          if (fieldCustomPath.startsWith("postalAddresses")) {
            boolean resourcePathChange = false;
            // A second-item path is moved to the first item when no written field maps to the
            // first item of the same kind. For example, if only the phone mapped to
            // "$resources[1]" is written, it lands at "$resources[0]".
            if (fieldCustomPath.contains("$resources[1]")) {
              resourcePathChange = true;
              for (Property checkNoItemZeroField : values) {
                String checkNoItemZeroFieldName = StringUtil.valueOrDefault(checkNoItemZeroField.getName(), "").toLowerCase().replaceFirst("#.*", "");

                String checkNoItemZeroFieldXPath = this.fieldXPaths.get(checkNoItemZeroFieldName);

                if ((!StringUtil.isEmpty(checkNoItemZeroFieldXPath)) && 
                  (checkNoItemZeroFieldXPath.startsWith("postalAddresses")) && 
                  (checkNoItemZeroFieldXPath.contains("$resources[0]"))) {
                  resourcePathChange = false;
                }
              }
            }

            if (resourcePathChange) {
              fieldCustomPath = StringUtil.replace(fieldCustomPath, "$resources[1]", "$resources[0]");
            }

            // For example, "postalAddresses/$resources[0]/city" becomes
            // "crm:postalAddresses/sc:postalAddress[0]/sc:city" before it is appended to the base
            // path.
            fieldCustomPath = sdataElement + buildXPath(fieldCustomPath, "postalAddress", "sc:", listName);
          } else if (fieldCustomPath.startsWith("phones")) {
            boolean resourcePathChange = false;
            if (fieldCustomPath.contains("$resources[1]")) {
              resourcePathChange = true;
              for (Property checkNoItemZeroField : values) {
                String checkNoItemZeroFieldName = StringUtil.valueOrDefault(checkNoItemZeroField.getName(), "").toLowerCase().replaceFirst("#.*", "");

                String checkNoItemZeroFieldXPath = this.fieldXPaths.get(checkNoItemZeroFieldName);

                if ((!StringUtil.isEmpty(checkNoItemZeroFieldXPath)) && 
                  (checkNoItemZeroFieldXPath.startsWith("phones")) && 
                  (checkNoItemZeroFieldXPath.contains("$resources[0]"))) {
                  resourcePathChange = false;
                }
              }
            }

            if (resourcePathChange) {
              fieldCustomPath = StringUtil.replace(fieldCustomPath, "$resources[1]", "$resources[0]");
            }

            fieldCustomPath = sdataElement + buildXPath(fieldCustomPath, "phoneNumber", "sc:", listName);
          } else if (fieldCustomPath.startsWith("emails"))
          {
            fieldCustomPath = sdataElement + buildXPath(fieldCustomPath, "email", "sc:", listName);
          }
          else if (!fieldCustomPath.startsWith("/"))
          {
            fieldCustomPath = sdataElement + buildXPath(fieldCustomPath, "", sdataElement, listName);
          }

          // Absolute custom paths replace the base path entirely, and relative ones are appended
          // after a slash.
          if (fieldCustomPath.startsWith("/"))
          {
            fieldPath = new StringBuilder(fieldCustomPath);
          }
          else if ((fieldPath.length() == 5) && (fieldPath.indexOf("$uuid") == 0))
          {
            fieldPath.append(buildXPath(fieldCustomPath, "", "", ""));
          } else {
            fieldPath.append("/").append(fieldCustomPath);
          }
        } else {
          // A column without a custom path must be a writable schema column. Otherwise the same
          // read-only error as above is raised.
          if (!sdataFields.containsKey(columnName))
          {
            throw ErrorFactory.createFormatted("500", "The  column [{0}] is ReadOnly and cannot be modified.", new String[] { writeValue.getName() });
          }

          if (!StringUtil.isEmpty(listName)) {
            fieldPath.append("[").append(listName).append("]");
          }
          fieldPath.append("/").append(sdataElement).append((String)sdataFields.get(columnName));
        }

        // A null value, including a written NULL, is sent as an empty string.
        fieldValue = StringUtil.valueOrDefault(fieldValue, "");

        // Date columns are reparsed and sent as full timestamps with a zone. Unparseable text is
        // reported with its value.
        if (this.dateFieldNames.contains(writeValue.getName())) {
          try {
            DateTime tempDate = DateTime.parse(fieldValue, false, true);
            fieldValue = tempDate.format("yyyy-MM-dd'T'HH:mm:sszzz");
          }
          catch (AdapterException dtAdapterEx)
          {
            throw ErrorFactory.createFormatted("500", "Invalid Datetime format specified ({0}).", new String[] { fieldValue });
          }
        }
        else if (ConnectionSettings.findColumn(writeValue.getName(), this.columnSchema).getSqlType() == Types.BOOLEAN)
        {
          fieldValue = fieldValue.toLowerCase();
        }

        parameters.set("RequestFieldXPath#", fieldPath.toString());
        parameters.set("RequestFieldValue#", fieldValue);
      }
    }
  }

  /**
   * Writes the name/value pairs of a map as payload fields, using the same path rules as
   * addUpdateFields. It does not run required-field checks, read-only checks against the schema,
   * or boolean lower-casing, and it keys the custom XPath lookup by the full lower-cased name,
   * including any "#" suffix.
   */
  private void addFieldsFromMap(MessageMap parameters, Hashtable<String, String> values)
    throws AdapterException
  {
    ArrayList<String> fieldNames = new ArrayList();

    Enumeration fieldNamesEnum = values.keys();
    while (fieldNamesEnum.hasMoreElements()) {
      fieldNames.add((String)fieldNamesEnum.nextElement());
    }

    Hashtable sdataFields = new Hashtable();

    Hashtable checkIfAdded = new Hashtable();

    for (int columnIndex = 0; columnIndex < this.columns.length; columnIndex++) {
      if (!StringUtil.toBoolean(StringUtil.asString(this.columns[columnIndex].getReadOnly()), false)) {
        sdataFields.put(this.columns[columnIndex].getName().toLowerCase(), lowerFirst(this.columns[columnIndex].getName()));
      }

    }

    String sdataElement = "crm:";

    String basePath = "/entry/sdata:payload/" + sdataElement + this.singularResource;

    String fieldValue = "";
    Enumeration writeValues = values.keys();
    while (writeValues.hasMoreElements()) {
      // Hashtable keys come out in no fixed order, so the field pairs from a map are not sent in
      // any particular sequence.
      String fieldName = (String)writeValues.nextElement();

      try {
        fieldValue = values.get(fieldName);
      }
      catch (Exception baseEx) {
        throw new AdapterException("", ExceptionUtil.getMessage(baseEx));
      }

      if (checkIfAdded.containsKey(fieldName.toLowerCase())) {
        throw ErrorFactory.create("500", "If you wish to update multiple line items, you must use the hash notation; for example, LineItem_Description#1 or LineItem_Description#2.");
      }

      checkIfAdded.put(fieldName.toLowerCase(), "");

      // The key field is never sent as a payload field, because it is already part of the URL.
      if (!fieldName.equalsIgnoreCase(this.keyField)) {
        int columnNameIndex = fieldName.indexOf('#');
        String columnName = "";
        String listName = "";
        if (columnNameIndex > 0) {
          columnNameIndex = fieldName.indexOf('#');
          columnName = fieldName.substring(0, columnNameIndex).toLowerCase();
          listName = fieldName.substring(columnNameIndex + 1);
        } else {
          columnName = fieldName.toLowerCase();
        }

        String columnKeyName = fieldName.toLowerCase();

        StringBuilder fieldPath = new StringBuilder();

        fieldPath.append(basePath);

        if (this.fieldXPaths.containsKey(columnKeyName)) {
          String fieldCustomPath = this.fieldXPaths.get(columnKeyName);

          if (fieldCustomPath.startsWith("postalAddresses")) {
            boolean resourcePathChange = false;
            if (fieldCustomPath.contains("$resources[1]")) {
              resourcePathChange = true;
              for (String checkNoItemZeroFieldName : fieldNames) {
                String checkNoItemZeroFieldXPath = this.fieldXPaths.get(StringUtil.valueOrDefault(checkNoItemZeroFieldName, "").toLowerCase());

                if ((!StringUtil.isEmpty(checkNoItemZeroFieldXPath)) && 
                  (checkNoItemZeroFieldXPath.startsWith("postalAddresses")) && 
                  (checkNoItemZeroFieldXPath.contains("$resources[0]"))) {
                  resourcePathChange = false;
                }
              }
            }

            if (resourcePathChange) {
              fieldCustomPath = StringUtil.replace(fieldCustomPath, "$resources[1]", "$resources[0]");
            }

            fieldCustomPath = sdataElement + buildXPath(fieldCustomPath, "postalAddress", "sc:", listName);
          } else if (fieldCustomPath.startsWith("phones")) {
            boolean resourcePathChange = false;
            if (fieldCustomPath.contains("$resources[1]")) {
              resourcePathChange = true;
              for (String checkNoItemZeroFieldName : fieldNames) {
                String checkNoItemZeroFieldXPath = this.fieldXPaths.get(StringUtil.valueOrDefault(checkNoItemZeroFieldName, "").toLowerCase());

                if ((!StringUtil.isEmpty(checkNoItemZeroFieldXPath)) && 
                  (checkNoItemZeroFieldXPath.startsWith("phones")) && 
                  (checkNoItemZeroFieldXPath.contains("$resources[0]"))) {
                  resourcePathChange = false;
                }
              }
            }

            if (resourcePathChange) {
              fieldCustomPath = StringUtil.replace(fieldCustomPath, "$resources[1]", "$resources[0]");
            }

            fieldCustomPath = sdataElement + buildXPath(fieldCustomPath, "phoneNumber", "sc:", listName);
          } else if (fieldCustomPath.startsWith("emails"))
          {
            fieldCustomPath = sdataElement + buildXPath(fieldCustomPath, "email", "sc:", listName);
          }
          else if (!fieldCustomPath.startsWith("/"))
          {
            fieldCustomPath = sdataElement + buildXPath(fieldCustomPath, "", sdataElement, listName);
          }

          if (fieldCustomPath.startsWith("/"))
          {
            fieldPath = new StringBuilder(fieldCustomPath);
          }
          else if ((fieldPath.length() == 5) && (fieldPath.indexOf("$uuid") == 0))
          {
            fieldPath.append(buildXPath(fieldCustomPath, "", "", ""));
          }
          else {
            fieldPath.append("/").append(fieldCustomPath);
          }
        } else {
          if (!sdataFields.containsKey(columnName))
          {
            throw ErrorFactory.createFormatted("500", "The  column [{0}] is ReadOnly and cannot be modified.", new String[] { fieldName });
          }

          if (!StringUtil.isEmpty(listName)) {
            fieldPath.append("[").append(listName).append("]");
          }
          fieldPath.append("/").append(sdataElement).append((String)sdataFields.get(columnName));
        }

        fieldValue = StringUtil.valueOrDefault(fieldValue, "");

        if (this.dateFieldNames.contains(fieldName)) {
          try {
            DateTime tempDate = DateTime.parse(fieldValue, false, true);
            fieldValue = tempDate.format("yyyy-MM-dd'T'HH:mm:sszzz");
          }
          catch (AdapterException dtAdapterEx)
          {
            throw ErrorFactory.createFormatted("500", "Invalid Datetime format specified ({0}).", new String[] { fieldValue });
          }
        }
        parameters.set("RequestFieldXPath#", fieldPath.toString());

        parameters.set("RequestFieldValue#", fieldValue);
      }
    }
  }

  /**
   * Pairs the comma-separated AggregateColumns and ChildTables properties by position. For
   * example, "Lines" with "OrderLines" makes one child table. If either property is empty, or the
   * two lists differ in length, nothing is loaded.
   */
  private void loadChildTables()
    throws AdapterException
  {
    if ((StringUtil.isEmpty(this.context.getProperty("AggregateColumns"))) || (StringUtil.isEmpty(this.context.getProperty("ChildTables")))) return;

    String[] parentColumnReferences = StringUtil.split(this.context.getProperty("AggregateColumns"), ",");
    String[] childTableNames = StringUtil.split(this.context.getProperty("ChildTables"), ",");

    if ((parentColumnReferences.length < 1) || (parentColumnReferences.length != childTableNames.length)) return;

    for (int tableIndex = 0; tableIndex < childTableNames.length; tableIndex++) {
      ChildTableInfo childTable = new ChildTableInfo();
      childTable.childTable = childTableNames[tableIndex];
      childTable.column = parentColumnReferences[tableIndex];

      // The parent's value for the aggregate column is evaluated to text and kept as parentKey.
      // addChildTableFields parses that text as the child rows.
      for (Property property : this.query.getTable().getProperties()) {
        ColumnDef propertyColumn = this.columnSchema.getColumn(property.getName());
        if (StringUtil.equalsIgnoreCase(propertyColumn.getName(), childTable.column)) {
          childTable.xPath = StringUtil.valueOrDefault(propertyColumn.getAttribute("other:xPath"), "");

          childTable.parentKey = property.getExpression().evaluate().asString("");

          break;
        }
      }

      ColumnSet columnSet = ConnectionSettings.getColumnSet(this.context, childTable.childTable);
      for (int columnIndex = 0; columnIndex < columnSet.getColumnCount(); columnIndex++) {
        ColumnDef column = columnSet.getColumnAt(columnIndex);
        String columnName = column.getName();

        // Read-only child columns are left out, so any input element naming one is rejected in
        // addChildTableFields.
        if (StringUtil.toBoolean(StringUtil.asString(column.getReadOnly()), false)) continue;
        childTable.values.put(columnName.toLowerCase(), lowerFirst(columnName));

        childTable.xPaths.put(columnName.toLowerCase(), StringUtil.valueOrDefault(column.getAttribute("other:xPath"), ""));

        // Columns without a datatype attribute count as "string". Only "date" and "datetime"
        // change how values are sent.
        childTable.dataTypes.put(columnName.toLowerCase(), StringUtil.valueOrDefault(column.getAttribute("datatype"), "string").toLowerCase());
      }

      this.childTables.add(childTable);
    }
  }

  /**
   * Parses the parent value as XML shaped like <Child><Row><Col>v</Col></Row></Child>. Each row's
   * columns become indexed field paths, and an empty parentKey sends nothing.
   */
  private void addChildTableFields(MessageMap parameters, ChildTableInfo childTable, String basePath, String sdataElement)
    throws AdapterException
  {
    if (StringUtil.isEmpty(childTable.parentKey)) {
      return;
    }

    StringBuilder fieldPath = new StringBuilder();
    String fieldValue = "";
    String columnName = "";

    XmlNavigator queryInput = new XmlNavigator(this, this);
    queryInput.setLenient(true);
    try
    {
      // Each path segment gets the sdata prefix. For example, "salesOrderLines" becomes
      // "/crm:salesOrderLines", and rows are then written as "...crm:salesOrderLines[0]", "[1]"
      // and so on.
      String childPath = StringUtil.replace(childTable.xPath, "/", "/" + sdataElement);

      if (childPath.indexOf('/') != 0)
      {
        childPath = "/" + sdataElement + childPath;
      }
      String childBasePath = basePath + childPath;

      queryInput.load(childTable.parentKey);

      String dataRootName = "/" + childTable.childTable;
      queryInput.select(dataRootName);

      int nodeCount = queryInput.getChildCount();
      // Node selection is 1-based, while the output path index is 0-based, hence nodeIndex - 1
      // below.
      for (int nodeIndex = 1; nodeIndex < nodeCount + 1; nodeIndex++) {
        queryInput.select(dataRootName + "/Row[" + nodeIndex + "]");

        int fieldCount = queryInput.getChildCount();
        for (int fieldIndex = 1; fieldIndex < fieldCount + 1; fieldIndex++) {
          queryInput.select(dataRootName + "/Row[" + nodeIndex + "]/[" + fieldIndex + "]");

          columnName = queryInput.getNodeName().toLowerCase();

          if (!childTable.values.containsKey(columnName)) {
            throw ErrorFactory.createFormatted("500", "{0} is not a valid element for {1}, or it's a read-only column and can't be inserted.", new String[] { queryInput.getNodeName(), childTable.column });
          }

          fieldPath = new StringBuilder();
          fieldPath.append(childBasePath).append("[").append(nodeIndex - 1).append("]");

          if (StringUtil.isEmpty(childTable.xPaths.get(columnName))) {
            fieldPath.append("/").append(sdataElement).append(childTable.values.get(columnName));
          }
          else {
            String fieldCustomPath = childTable.xPaths.get(columnName);
            // A "$uuid" path becomes an attribute on the row element, so no element prefix or
            // slash is added before it.
            if (!fieldCustomPath.equals("$uuid"))
            {
              fieldPath.append("/").append(sdataElement);
            }

            if (fieldCustomPath.startsWith("taxCodes"))
            {
              fieldPath.append(buildXPath(fieldCustomPath, "taxCode", sdataElement, ""));
            }
            else fieldPath.append(buildXPath(fieldCustomPath, "", sdataElement, ""));
          }

          fieldValue = StringUtil.normalize(queryInput.getNodeValue());

          // Values of a "text" column are cut to their first 61 characters.
          if ((StringUtil.equalsIgnoreCase(columnName, "text")) && (fieldValue.length() > 61)) {
            fieldValue = fieldValue.substring(0, 61);
          }
          if ((childTable.dataTypes.get(columnName).equals("date")) || (childTable.dataTypes.get(columnName).equals("datetime")))
          {
            try {
              DateTime tempDate = DateTime.parse(fieldValue, false, true);
              fieldValue = tempDate.format("yyyy-MM-dd'T'HH:mm:sszzz");
            }
            catch (AdapterException dtAdapterEx)
            {
              throw ErrorFactory.createFormatted("500", "Invalid Datetime format specified ({0}).", new String[] { fieldValue });
            }
          }
          parameters.set("RequestFieldXPath#", fieldPath.toString());
          parameters.set("RequestFieldValue#", fieldValue);
        }

      }

    }
    catch (AdapterException adapterEx)
    {
      throw adapterEx;
    }
    catch (Exception baseEx) {
      throw ErrorFactory.createFormatted("500", "The input for {0} could not be parsed.", new String[] { childTable.column });
    }
  }

  /**
   * Rewrites a mapping path into a prefixed request path. For example,
   * "phones/$resources[0]/number" with staticNode "phoneNumber" and sdataElement "sc:" gives
   * "phones/sc:phoneNumber[0]/sc:number".
   */
  private String buildXPath(String xPath, String staticNode, String sdataElement, String listName)
    throws AdapterException
  {
    StringBuilder outputXPath = new StringBuilder();

    // The $resources branch runs only when the marker follows a leading segment, because index 0
    // falls through to the other cases.
    int resourceStart = xPath.indexOf("$resources");

    if (resourceStart > 0) {
      int resourceIndexStart = resourceStart + "$resources".length();
      int resourceEnd = xPath.indexOf("/", resourceIndexStart);

      // The character before "$resources" is the slash, which is left out here. The index text
      // after the marker, such as "[0]", is copied after the static node.
      outputXPath.append(xPath.substring(0, resourceStart - 1));
      if (listName.length() > 0) {
        outputXPath.append("[").append(listName).append("]");
      }
      if (!StringUtil.isEmpty(staticNode)) {
        outputXPath.append("/");
        if (sdataElement.length() > 0) {
          outputXPath.append(sdataElement);
        }

        outputXPath.append(staticNode);
      }

      outputXPath.append(xPath.substring(resourceIndexStart, resourceEnd));

      // A path ending in $uuid addresses the element's sdata:uuid attribute instead of a child
      // element.
      if (xPath.endsWith("$uuid")) {
        outputXPath.append("@sdata:uuid");
      }
      else {
        outputXPath.append("/");
        if (sdataElement.length() > 0) {
          outputXPath.append(sdataElement);
        }

        outputXPath.append(xPath.substring(resourceEnd + 1));
      }
    } else if (xPath.contains("/")) {
      // For a plain path, the last segment gets the prefix and an optional list index. For
      // example, "address/city" with "crm:" gives "address/crm:city", and with list name "2" it
      // gives "address[2]/crm:city".
      int lastSlashIndex = xPath.lastIndexOf("/") + 1;

      outputXPath.append(xPath.substring(0, lastSlashIndex - 1));
      if (listName.length() > 0) {
        outputXPath.append("[").append(listName).append("]");
      }
      if (xPath.endsWith("$uuid")) {
        outputXPath.append("@sdata:uuid");
      }
      else {
        outputXPath.append("/");
        if (sdataElement.length() > 0) {
          outputXPath.append(sdataElement);
        }

        outputXPath.append(xPath.substring(lastSlashIndex));
      }
    } else if (xPath.equals("$uuid"))
    {
      outputXPath.append("@sdata:uuid");
    }
    else {
      outputXPath.append(xPath);
    }

    return outputXPath.toString();
  }

  /**
   * Enforces the other:requiredIfPresent markers for prefixed columns. Only entries whose marker
   * matches the current operation ("Post" for insert, "Put" otherwise) and whose name equals the
   * written field are checked.
   */
  private void checkRequiredFields(String fieldValue, String fieldName, String fieldPrefix)
    throws AdapterException
  {
    if (fieldPrefix.length() == 0) {
      return;
    }

    for (Enumeration requiredFieldKeys = this.requiredFields.keys(); requiredFieldKeys.hasMoreElements(); ) {
      String requiredFieldName = (String)requiredFieldKeys.nextElement();
      if ((!requiredFieldName.equals(fieldName)) || 
        (!this.requiredFields.get(requiredFieldName).equalsIgnoreCase(this.operation.equals(Operation.INSERT) ? "Post" : "Put"))) {
        continue;
      }
      // On update, only names that start with the prefix and end in "UUID" are checked, and the
      // lookup goes to fieldValues rather than to the value being written.
      if (this.operation.equals(Operation.UPDATE)) {
        if ((!requiredFieldName.startsWith(fieldPrefix)) || 
          (!requiredFieldName.endsWith("UUID")) || 
          (!StringUtil.isEmpty(this.fieldValues.get(requiredFieldName)))) continue;
        throw ErrorFactory.createFormatted("500", "{0} is a required field when performing an Update.", new String[] { requiredFieldName });
      }

      // On insert, an empty value for a matching prefixed name raises a required-field error.
      if ((!requiredFieldName.startsWith(fieldPrefix)) || 
        (!StringUtil.isEmpty(fieldValue))) continue;
      throw ErrorFactory.createFormatted("500", "{0} is a required field.", new String[] { requiredFieldName });
    }
  }

  /**
   * Joins the non-empty items as name=value with "&" in Hashtable order. In the encoded text, "+"
   * becomes "%20" and "%2C" goes back to a literal comma, so comma lists such as select stay
   * readable.
   */
  private String buildQueryString(Hashtable<String, String> items)
    throws AdapterException
  {
    StringBuilder builder = new StringBuilder();
    String queryItemName = "";

    for (Enumeration en = items.keys(); en.hasMoreElements(); ) {
      queryItemName = (String)en.nextElement();

      if (StringUtil.isEmpty(items.get(queryItemName)))
      {
        continue;
      }
      if (builder.length() > 0) {
        builder.append("&");
      }
      String tempValue = items.get(queryItemName);
      String encodedValue = StringUtil.replace(StringUtil.replace(StringUtil.urlEncode(tempValue, true), "+", "%20"), "%2C", ",");
      builder.append(queryItemName).append("=").append(encodedValue);
    }

    return builder.toString();
  }

  /**
   * Settings for one aggregate column and its child table: the parent column, its XPath, the
   * parent's serialized rows in parentKey, and per-column element names, XPaths and data types
   * keyed by lower-case column name.
   */
  class ChildTableInfo
  {
    public String childTable = "";
    public String column = "";
    public String xPath = "";
    public Hashtable<String, String> values = new Hashtable();
    public Hashtable<String, String> xPaths = new Hashtable();
    public Hashtable<String, String> dataTypes = new Hashtable();
    public String parentKey = "";

    private ChildTableInfo() {
    }
  }

  /**
   * Lower-cases only the first character, so "FirstName" becomes "firstName" and "X" becomes "x".
   * Null gives an empty string.
   */
  private String lowerFirst(String input)
    throws AdapterException
  {
    if (input == null) {
      return "";
    }
    if (input.length() <= 1) return input.toLowerCase();

    return Character.toLowerCase(input.charAt(0)) + input.substring(1);
  }
}
