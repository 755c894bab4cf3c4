package VallaVio;

/**
 * The name under which the adapters implement AdapterOperation.
 */
public interface IAdapter extends AdapterOperation {
}
