/*
 * Turns a JSON response into results by parsing it with a JsonResultParser that calls back into
 * this handler. handleResponse uses the responseXML property when it is set, and otherwise fetches
 * the URL itself. If the fetch fails, the request body is parsed as an XML diagnosis, and because
 * inError is set, handleError keeps the messages in errorResult. That diagnosis then decides
 * whether to throw or to continue with an empty response.
 */
package VallaVio;

import java.util.ArrayList;
import java.util.Hashtable;

/*
* The JSON response handler provides conversion and propagation of a JSON response.
*/
public class JsonResponseHandler extends SdataBaseOp implements ResponseCallback ,OperationHandler, ErrorAware {

    /**
     * Set only in the failure branch of the fetch and never reset, so later handleError calls keep
     * messages instead of discarding them.
     */
    protected boolean inError = false;
    protected MessageMap errorResult = null;

    @Override
    public String getName() { return null; }

    @Override
    public void handleResponse(RequestContext context) throws AdapterException {

        requestContext = context;

        String response = StringUtil.valueOrDefault(context.getProperty("responseXML"), "");

        if (StringUtil.isEmpty(response)) {

            String url = StringUtil.valueOrDefault(context.getProperty("URL"), "");
            // Braces are percent-encoded before the request, e.g. a URL containing {id} is sent
            // with %7Bid%7D.
            url = StringUtil.replace(url, "{", "%7B");
            url = StringUtil.replace(url, "}", "%7D");

            SdataRequestBuilder builder = new SdataRequestBuilder();
            HttpRequest req = new HttpRequest(context.getConnection(), ConnectionSettings.create(context));
            SdataEntryWriter writer = new SdataEntryWriter(req, StringUtil.toBoolean(context.getProperty("UseHTTPKeepAlive"), false));

            req.setUrl(url);
            req.setMediaType("application/json;vnd.sage=sdata");

            // The writer is closed in finally whether send returns or throws.
            try {
                response = builder.send(writer);

            } catch (AdapterException e) {
                inError = true;
                ResponseParser parser = new ResponseParser(context);

                parser.setHandler(this);
                parser.setContentType("application/xml");
                parser.setPath(null, "/diagnosis", true);
                parser.setBody(builder.getRequestBody());

                parser.parse();

                // Without a diagnosis message, the original error is rethrown with the request
                // body text. An ApplicationDiagnosis about being unable to locate the object ''
                // counts as no data, leaving response empty and letting JSON parsing continue.
                if (errorResult == null) {
                    throw new AdapterException("SageUKOpsReceiveData", e.getMessage() + ":" + StringUtil.toText(builder.getRequestBody()));
                } else {
                    if (StringUtil.isEmpty(errorResult.get("message"))) {
                        throw new AdapterException("SageUKOpsReceiveData", e.getMessage() + ":" + StringUtil.toText(builder.getRequestBody()));
                    } else {
                        if (errorResult.get("sdataCode").equals("ApplicationDiagnosis") && errorResult.get("message").equals("Unable to locate the specified object ''")) {
                            /* empty response */
                        } else {
                            throw new AdapterException("SageUKOpsReceiveData", StringUtil.valueOrDefault(errorResult.get("sdataCode"), "") + ":" + errorResult.get("message"));
                        }
                    }
                }
            } finally {
                writer.close();
            }
        }

        // Records repeat under /json/$resources unless RepeatElement names another path.
        String element = StringUtil.valueOrDefault(context.getProperty("RepeatElement"), "/json/$resources");

        Hashtable attrs = new Hashtable();
        Hashtable attrArrays = new Hashtable();
        // Paths and attribute names are paired by index, e.g. paths [/a, /b] with names [x, y] map
        // /a to x and /b to y; a later duplicate path overwrites the earlier name.
        if (context.getPropertyCount("JSONResponsePath") != context.getPropertyCount("JSONResponseAttrName"))
            throw ErrorFactory.create("500", "You must specify an JSONResponsePath for each JSONResponseAttrName, and vice versa.");

        for (int i = 0; i < context.getPropertyCount("JSONResponsePath"); ++i)
            attrs.put(context.getPropertyValue("JSONResponsePath", i), context.getPropertyValue("JSONResponseAttrName", i));

        if (context.getPropertyCount("JSONArrayResponsePath") != context.getPropertyCount("JSONarrayResponseAttrName"))
            throw ErrorFactory.create("500", "You must specify an JSONArrayResponsePath for each JSONArrayResponseAttrName, and vice versa.");

        for (int i = 0; i < context.getPropertyCount("JSONArrayResponsePath"); ++i)
            attrArrays.put(context.getPropertyValue("JSONArrayResponsePath", i), context.getPropertyValue("JSONArrayResponseAttrName", i));

        // Array mappings are given to the parser up front, while scalar mappings travel with the
        // parse call.
        JsonResultParser parser = new JsonResultParser(context);

        parser.setHandler(this);
        parser.setFlag(true);
        parser.setAttributes(attrArrays);
        parser.setContentType("application/json");

        if (!StringUtil.isEmpty(context.getProperty("SubRepeatElement"))) {
            parser.setSubElement(context.getProperty("SubRepeatElement"));
        }
        
        parser.parse(response, attrs, element, true);

    }

    @Override
    public void handleError(RequestContext context) throws AdapterException {

        // Outside error recovery the messages are discarded; during it they are kept for the
        // diagnosis check in handleResponse.
        if (inError)
            errorResult = context.getMessages();
        else
            context.discard();

    }

    @Override
    public void setMessages(ArrayList<MessageMap> messages) {}

}
