/*
 * Carries one request through processing: the column source, its response and result handlers, a
 * status code, a passthrough flag and lowercased options. Each instance takes a decimal string id
 * from a counter shared by all instances, and reads its initial passthrough setting from the
 * request's QueryPassthrough property.
 */
package VallaVio;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

public class OperationRequest implements RequestHandle {
    private static AtomicLong idCounter = new AtomicLong();
    private String id;
    private int status;
    private ColumnSource request;
    private ResponseHandler response;
    private ResultHandler result;
    private OperationParent parent;
    private boolean passthrough;
    private boolean finished;
    private Hashtable<String, String> options;

    static {
        // Starting at -1 makes the first id 0, since nextId increments before reading.
        idCounter.set(-1L);
    }

    public OperationRequest(ColumnSource request, ResponseHandler response) {
        this.request = request;
        this.response = response;
        this.id = nextId() + "";
        try {
            // Any exception while reading or converting the property leaves passthrough false.
            this.passthrough = StringUtil.toBoolean(this.request.getProperty("QueryPassthrough"), false);
        } catch (Exception e) {
            this.passthrough = false;
        }
    }

    // Ids wrap to zero once they reach Integer.MAX_VALUE.
    private static long nextId() {
        long id = idCounter.incrementAndGet();
        return id >= Integer.MAX_VALUE ? 0L : id;
    }

    @Override
    public ColumnSource getRequest() {
        return request;
    }

    /**
     * Nothing is released on close.
     */
    @Override
    public void close() throws Exception {
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public ResponseHandler getResponse() {
        return response;
    }

    @Override
    public void setResponse(ResponseHandler response) {
        this.response = response;
    }

    @Override
    public ResultHandler getResult() {
        return result;
    }

    @Override
    public void setResult(ResultHandler result) {
        this.result = result;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean isPassthrough() {
        return passthrough;
    }

    @Override
    public void setPassthrough(boolean passthrough) {
        this.passthrough = passthrough;
    }

    @Override
    public void setOption(String key, String value) {
        // Empty keys are dropped before the map is created, so options stays null until a
        // non-empty key arrives.
        if (StringUtil.isEmpty(key)) return;

        if (options == null) {
            options = new Hashtable<>();
        }
        // Keys are stored lowercased, so keys differing only in case replace each other.
        key = key.toLowerCase();
        options.put(key, value);
    }

    void setParent(OperationParent parent) {
        this.parent = parent;
    }

    OperationParent getParent() {
        return parent;
    }
}
