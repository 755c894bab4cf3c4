/*
 * Runs the computePrice operation against an SData-style service. execute merges the context's
 * properties into the request parameters. Only when operationName is computePrice does it point
 * the URL at the computePrice service, set response path parameters and build the XML body with
 * loadColumns. It then sends the request through an SdataSender, with this object as the handler
 * whose handleResponse writes a row. loadColumns pairs the comma-separated commodity and quantity
 * inputs by position, and buildPricingFields turns each input into a payload path, a value and a
 * uuid for the XmlBuilder.
 */
package VallaVio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ComputePriceOperation extends SDataEntityAdapter implements AdapterOperation,ErrorAware{
    
    /**
     * One XML target in the payload: the element path, its text value, and a uuid that loadColumns
     * writes as an sdata:uuid attribute when it is not empty.
     */
    class PricingField {
        public String path;
        public String value;
        public String uuid;
        
        public PricingField(String path, String value, String uuid)
        {
            this.path = path;
            this.value = value;
            this.uuid = uuid;
        }
    }
    
    @Override
    public String getName()
    {
        return null;
    }
    
    @Override
    public void execute(RequestContext context) throws AdapterException
    {
        this.context = context;
        this.requestParams = context.getParams();
        requestParams.putAll(this.context.getProperties());
        SdataRequestHelper.prepare(context, requestParams);
        connection = (Connection) context.getObject("connection");
        // The operation name is compared ignoring case; any other name leaves execute without
        // sending anything.
        if(StringUtil.equalsIgnoreCase(context.getProperty("operationName"), "computePrice"))
        {
            requestParams.put("operation", "INSERT");
            requestParams.put("storedProcedure", "computeprice");
            String url = StringUtil.valueOrDefault(requestParams.get("URL"), "");
            // Adds a slash unless the URL already ends with one; an empty URL gives -1 on both
            // sides, so it becomes just "computePrice/$service/computePrice".
            if(url.lastIndexOf("/") != url.length() - 1)
                url += "/";
            url += "computePrice/$service/computePrice";
            requestParams.put("URL", url);
            requestParams.put("XMLResponsePath#", "/entry/payload/computePrice/request/netTotal");
            requestParams.put("XMLResponseAttrName#", "NetTotal");
            requestParams.put("XMLResponsePath#", "/entry/payload/computePrice/request/profitTotal");
            requestParams.put("XMLResponseAttrName#", "ProfitTotal");
            requestParams.put("XMLResponsePath#", "/entry/payload/computePrice/request/grossTotal");
            requestParams.put("XMLResponseAttrName#", "GrossTotal");
            requestParams.put("XMLResponsePath#", "/entry/payload/computePrice/request/taxTotal");
            requestParams.put("XMLResponseAttrName#", "TaxTotal");
            requestParams.put("XMLResponsePath#", "/entry/payload/computePrice/request/discountTotal");
            requestParams.put("XMLResponseAttrName#", "DiscountTotal");
            requestParams.put("postdata", loadColumns());
            context.send(new SdataSender(), requestParams, this);
        }
    }
    
    @Override
    public void handleResponse(MessageMap response) throws AdapterException
    {
        // One row is written per response; the response map itself is not read here.
        context.writeRow();
    }
    
    // Maps each key to its payload path, its value and its sdata:uuid
    private Vector<PricingField> buildPricingFields(Hashtable<String, String> htValues) throws AdapterException
    {
        Vector<PricingField> vPricingFields = new Vector<PricingField>();
        
        String sPath = "";
        String sValue = "";
        String sUUID = "";
        String sPrefix = "crm:";
        // Hashtable enumeration order is unspecified, so each line's position comes from the #n
        // suffix in its key rather than the order fields are added.
        for (Enumeration e = htValues.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // The path is rebuilt on every pass because sPath is reused across keys.
            sPath = "/entry/sdata:payload/" + sPrefix + singularResource;
            try {
                sValue = htValues.get(key);
            } catch (Exception e1) {
                throw new AdapterException("", ExceptionUtil.getMessage(e1));
            }
            // The trading account is sent as a uuid attribute with empty element text; the key
            // "tradingAccount" matches because the comparison ignores case.
            if (StringUtil.equalsIgnoreCase(key, "tradingaccount")) {
                sPath = sPath + "/" + key;
                sUUID = sValue;
                sValue = "";
            } else if (StringUtil.startsWith(key, "commodity", true)) {
                // For key "commodity#2" the split yields "2", giving
                // .../pricingDocumentLines/pricingDocumentLine[2]/commodity, with the input value
                // moved into the uuid.
                sPath = sPath + "/pricingDocumentLines/pricingDocumentLine[" +key.split("#")[1] + "]" + "/commodity";
                sUUID = sValue;
                sValue = "";
            }else if (StringUtil.startsWith(key, "quantity", true)) {
                sPath = sPath + "/pricingDocumentLines/pricingDocumentLine[" + key.split("#")[1] + "]" + "/quantity";
                // Quantities keep their value as element text and clear the uuid left by a
                // previous key.
                sUUID = "";
            }
            
            vPricingFields.addElement(new PricingField(sPath, StringUtil.valueOrDefault(sValue, ""), sUUID));
        }
        return vPricingFields;
    }
    

    // Builds the computePrice request payload
    public String loadColumns() throws AdapterException
    {
        Hashtable htValues = new Hashtable();
        // Sets the resource segment so buildPricingFields places fields under
        // crm:computePrice/request.
        singularResource = "computePrice/request";
        htValues.put("tradingAccount", context.getInputs().get("tradingAccount"));
        String commodities = context.getInputs().get("commodity");
        // Quantity defaults to an empty string, which splits to one empty element. Java's split
        // also drops trailing empty entries, so "1,2," counts as two quantities.
        String quantities = StringUtil.valueOrDefault(context.getInputs().get("quantity"), "");
        String[] sCommodities = commodities.split(",");
        String[] sQuantities = quantities.split(",");
        // Pairs are matched by position. For example, "A,B" with "3" gives lengths 2 and 1 and
        // raises the 500 error.
        if(sCommodities.length != sQuantities.length)
        {
            throw ErrorFactory.create("500", "The number of quantities does not match the number of commodities entered.");
        }      
        
        for(int i = 0; i < sCommodities.length; i++)
        {
            htValues.put("commodity#" + String.valueOf(i), sCommodities[i]);
            htValues.put("quantity#" + String.valueOf(i), sQuantities[i]);
        }
        
        XmlBuilder xbXML = new XmlBuilder();
        xbXML.setFormatted(false);
        xbXML.addElement("/entry");
        xbXML.setValue("/entry@xmlns:sdata", "http://schemas.sage.com/sdata/2008/1");
        xbXML.setValue("/entry@xmlns:crm", "http://schemas.sage.com/crmErp/2008");
        xbXML.setValue("/entry@xmlns:sc", "http://schemas.sage.com/sc/2009");
        xbXML.setValue("/entry@xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xbXML.setValue("/entry@xmlns", "http://www.w3.org/2005/Atom");
        xbXML.setValue("entry/sdata:payload/crm:computePrice@xmlns", "http://schemas.sage.com/crmErp/2008");
        Vector<PricingField> vPricingFields = this.buildPricingFields(htValues);
        for(int i = 0; i < vPricingFields.size(); i++)
        {
            // The uuid attribute is set only for fields that carry one, which here are the trading
            // account and the commodities.
            if(!StringUtil.isNullOrEmpty(vPricingFields.elementAt(i).uuid))
            {
                xbXML.setValue(vPricingFields.elementAt(i).path + "@sdata:uuid", vPricingFields.elementAt(i).uuid);
            }
            xbXML.setValue(vPricingFields.elementAt(i).path, vPricingFields.elementAt(i).value);
        }
        // An empty response element follows the request fields, after all of them have been
        // written.
        xbXML.addElement("entry/sdata:payload/crm:computePrice/response");
        return xbXML.toString();
    }
}
