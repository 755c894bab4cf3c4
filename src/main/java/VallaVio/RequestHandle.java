package VallaVio;

/**
 * A request handle: the request, its response and result handlers, its status, and whether it
 * passes its query through unchanged.
 */
public interface RequestHandle {
    ColumnSource getRequest();

    void close() throws Exception;

    boolean isFinished();

    ResponseHandler getResponse();

    void setResponse(ResponseHandler response);

    ResultHandler getResult();

    void setResult(ResultHandler result);

    int getStatus();

    void setStatus(int status);

    boolean isPassthrough();

    void setPassthrough(boolean passthrough);

    void setOption(String key, String value);
}
