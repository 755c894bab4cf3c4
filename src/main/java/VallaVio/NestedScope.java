/*
 * Scope holding its own symbol list, an inheritable flag and a ScopeMode. The one-argument
 * constructor takes both settings from a NestedScope parent, and otherwise uses inheritable true
 * and mode None. Every constructor then calls copyFrom to take the parent's state, and clone
 * builds a new nested scope from this one.
 */
package VallaVio;

class NestedScope extends Scope {
    private PropertyList<Property>symbols=new PropertyList<Property>();
    private boolean inheritable ;
    private ScopeMode mode=ScopeMode.None;

    public NestedScope(Scope parent) {
        this(parent, parent instanceof NestedScope ? ((NestedScope)parent).inheritable : true, parent instanceof NestedScope ? ((NestedScope)parent).mode : ScopeMode.None);
    }

    public NestedScope(Scope parent, boolean inheritable, ScopeMode mode) {
        super(parent.getOwner());
        this.inheritable=inheritable;
        this.mode=mode;
        copyFrom(parent);
    }

    public PropertyList<Property>getSymbols() {
        return symbols;
    }

    @Override
    public Object clone() {
        return new NestedScope(this);
    }

    @Override
    protected void copyFrom(StatementNode sc) {
        super.copyFrom(sc);
        if (sc instanceof NestedScope) {
            // A NestedScope source passes on a clone of its symbol list; any other scope leaves
            // this one with a fresh empty list, replacing the field's initial list.
            symbols=(PropertyList<Property>)((NestedScope)sc).symbols.clone();
        } else {
            symbols=new PropertyList<Property>();
        }
    }
    
    public boolean isInheritable() {
        return inheritable;
    }

    public boolean isModeNone() {
        return mode == ScopeMode.None;
    }

    public boolean isModeFull() {
        return mode == ScopeMode.Full;
    }

    static enum ScopeMode {
        None,
        Full,
        Immediate
    }
}
