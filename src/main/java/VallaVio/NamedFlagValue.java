/*
 * Builds an operation with the source's type and target, calls copyFrom on the source, then adds a
 * name and a preserve flag that never change afterwards.
 */
package VallaVio;

class NamedFlagValue extends BaseOperation {
    private String name;
    private boolean preserve;

    public NamedFlagValue(BaseOperation source, String name, boolean preserve) {
        super(source.getOperationType(), source.getOperationTarget());
        copyFrom(source);
        this.name = name;
        this.preserve = preserve;
    }

    public String getName() {
        return name;
    }

    public boolean isPreserve() {
        return preserve;
    }
}
