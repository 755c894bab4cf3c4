/*
 * Sends an Atom entry to the URL in the request context, choosing post, put or delete from the
 * storedProcedure and Operation values, then parses the reply into outputs named by paired
 * XMLResponsePath and XMLResponseAttrName values. On a failed send it reparses the error body from
 * /diagnosis with itself as listener, and onComplete keeps the parsed messages in errorResponse so
 * the thrown error can carry the service's code and message.
 */
package VallaVio;

import java.util.ArrayList;
import java.util.Hashtable;

public class SdataSender extends SdataBaseOp implements OperationHandler, ErrorAware {
    protected MessageMap errorResponse = null;
    private boolean inError = false;

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void execute(RequestContext context) throws AdapterException {
        // buildEntryXml reads requestContext, so it is stored before any request is built.
        this.requestContext = context;
        // Paths and values are paired by index in buildEntryXml.
        if (context.getCount("RequestFieldXPath") != context.getCount("RequestFieldValue")) {
            throw ErrorFactory.create("500", "You must specify a RequestFieldXPath for each RequestFieldValue, and vice versa.");
        }

        // Curly braces in the URL are percent-encoded.
        String encodedUrl = StringUtil.replace(StringUtil.replace(StringUtil.nullToDefault(context.getValue("URL"), ""), "{", "%7B"), "}", "%7D");
        String responseXml = "";
        String operation = context.getValue("Operation");

        SdataRequestBuilder requestBuilder = new SdataRequestBuilder();
        HttpRequest httpRequest = new HttpRequest(context.getConfiguration(), ConnectionSettings.fromContext(context));
        SdataEntryWriter writer = new SdataEntryWriter(httpRequest);

        httpRequest.setUrl(encodedUrl);
        httpRequest.setContentType("application/atom+xml; type=entry");
        httpRequest.setAccept("application/atom+xml;type=entry");

        ResponseParser parser = new ResponseParser(context);
        parser.setListener(this);
        parser.setContentType("application/xml");

        try {
            // computeprice takes precedence over Operation and posts the postdata value as is,
            // without building an entry.
            if (StringUtil.equalsIgnoreCase(context.getValue("storedProcedure"), "computeprice")) {
                writer.setBody(context.getValue("postdata"));
                responseXml = requestBuilder.post(writer);
            } else if (operation.equals("INSERT")) {
                writer.setBody(buildEntryXml());
                responseXml = requestBuilder.post(writer);
            } else if (operation.equals("UPDATE")) {
                writer.setBody(buildEntryXml());
                responseXml = requestBuilder.send(writer, "put");
            } else if (operation.equals("DELETE")) {
                // DELETE sends no body. Any other Operation sends nothing, leaving responseXml
                // empty for the parse below.
                responseXml = requestBuilder.send(writer, "delete");
            }
        } catch (AdapterException e) {
            String errorXml = requestBuilder.getLastResponse();
            // inError must be set before parser.run, since onComplete only saves the messages into
            // errorResponse while it is true.
            this.inError = true;
            parser.configure(null, "/diagnosis", true);
            parser.setInput(errorXml);
            parser.run();
            // If onComplete never ran, the send error plus the sanitised body is thrown; a
            // non-empty message gives sdataCode:message, with an empty code when absent; otherwise
            // the send error and body again.
            if (errorResponse == null) {
                throw new AdapterException("SageUKOpsSendData", e.getMessage() + ":" + StringUtil.sanitize(errorXml));
            }
            if (!StringUtil.isEmpty(errorResponse.get("message"))) {
                throw new AdapterException("SageUKOpsSendData", StringUtil.nullToDefault(errorResponse.get("sdataCode"), "") + ":" + errorResponse.get("message"));
            }
            throw new AdapterException("SageUKOpsSendData", e.getMessage() + ":" + StringUtil.sanitize(errorXml));
        } finally {
            // The writer is closed on success and on every error path.
            writer.close();
        }

        Hashtable hashtable = new Hashtable();
        // Paths and attribute names are paired by index below.
        if (context.getCount("XMLResponsePath") != context.getCount("XMLResponseAttrName")) {
            throw ErrorFactory.create("500", "You must specify an XMLResponsePath for each XMLResponseAttrName, and vice versa.");
        }

        for (int i = 0; i < context.getCount("XMLResponsePath"); i++) {
            hashtable.put(context.getValueAt("XMLResponsePath", i), context.getValueAt("XMLResponseAttrName", i));
        }

        // These two mappings are always added, so a diagnosis inside a successful reply still
        // raises an error below.
        hashtable.put("/diagnosis/sdataCode", "SDataErrorCode");
        hashtable.put("/diagnosis/message", "SDataErrorMessage");
        parser.configure(hashtable, "/", false);
        parser.setInput(responseXml);
        parser.run();

        if (!StringUtil.isEmpty(context.getMessages().get("SDataErrorCode"))) {
            throw new AdapterException("SageUKOpsSendData", context.getMessages().get("SDataErrorCode") + ":" + StringUtil.nullToDefault(context.getMessages().get("SDataErrorMessage"), "Error"));
        }

        context.setOutput("success", "true");
        // The raw reply is not exported for computeprice.
        if (!StringUtil.equalsIgnoreCase(context.getValue("storedProcedure"), "computeprice")) {
            context.setOutput("responseXml", responseXml);
        }
        // Outputs are committed only after every error check has passed.
        context.commit();
    }

    @Override
    public void onMessages(ArrayList<MessageMap> messages) throws AdapterException {
    }

    @Override
    public void onComplete(RequestContext context) throws AdapterException {
        if (inError) {
            errorResponse = context.getMessages();
        }
    }

    /**
     * Declares five namespaces on the entry root, then sets each RequestFieldXPath to its paired
     * RequestFieldValue in order.
     */
    private String buildEntryXml() throws AdapterException {
        XmlBuilder xmlBuilder = new XmlBuilder();
        xmlBuilder.setFormatted(false);
        xmlBuilder.addNode("/entry");
        xmlBuilder.setValue("/entry@xmlns:sdata", "http://schemas.sage.com/sdata/2008/1");
        xmlBuilder.setValue("/entry@xmlns:crm", "http://schemas.sage.com/crmErp/2008");
        xmlBuilder.setValue("/entry@xmlns:sc", "http://schemas.sage.com/sc/2009");
        xmlBuilder.setValue("/entry@xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlBuilder.setValue("/entry@xmlns", "http://www.w3.org/2005/Atom");

        for (int i = 0; i < requestContext.getCount("RequestFieldXPath"); i++) {
            xmlBuilder.setValue(requestContext.getValueAt("RequestFieldXPath", i), requestContext.getValueAt("RequestFieldValue", i));
        }

        return xmlBuilder.toString();
    }
}
