package VallaVio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the rows of a query from the rows its store fetched: a node for each item asked for. A
 * plain item copies its fetched column (the same item among the fetched ones, else the one of the
 * same name); an extraction function is computed by an ExtractNode over the fetched columns of its
 * arguments.
 */
public class Projector {
    private ResultSet source;
    private List<NodeBase> nodes = new ArrayList<NodeBase>();
    private ColumnCollector collector;
    private boolean closeSource;

    /** The projection is the same for every provider. */
    public Projector(Provider provider, ResultSet source) {
        // The provider is not kept.
        this.source = source;
    }

    private static int fetched(ProjectionSpec spec, Property item) throws AdapterException {
        // Identity is checked first, so a fetched item wins over another of the same name; names
        // are then compared ignoring case.
        for (int i = 0; i < spec.fetchedItems.size(); i++) {
            if (spec.fetchedItems.get(i) == item) return i;
        }
        for (int i = 0; i < spec.fetchedItems.size(); i++) {
            if (StringUtil.equalsIgnoreCase(spec.fetchedItems.get(i).getName(), item.getName())) return i;
        }
        // An item asked for but not among the fetched items stops preparing with an error.
        throw MessageUtil.create("ExecutionException", "The column [{0}] was not fetched.", new Object[] { item.getName() });
    }

    public Projector prepare(ColumnCollector collector, ProjectionSpec spec, DataOperation root, boolean closeSource) throws Exception {
        this.collector = collector;
        this.closeSource = closeSource;
        for (int i = 0; i < spec.items.size(); i++) {
            ExpressionItem item = spec.items.get(i);
            NodeBase node;
            // Function names are compared in upper case, so calls written in lower case match too.
            if (item instanceof FunctionProperty && Arrays.asList(CacheQueryCommand.FUNCTION_NAMES).contains(item.getName().toUpperCase())) {
                node = new ExtractNode((FunctionProperty) item, item.getAlias(), null);
                for (KeyInfo arg : ((FunctionProperty) item).getArgs()) {
                    // Arguments that are not column references get no child node.
                    if (!(arg instanceof Property)) continue;
                    int index = fetched(spec, (Property) arg);
                    // Each column argument becomes a child that reads its fetched position, in
                    // argument order.
                    node.replaceChild(null, new ColumnNode(null, node, index, spec.storeColumns[index]));
                }
                node.setContext((FunctionProperty) item);
            } else {
                int index = fetched(spec, item);
                node = new ColumnNode(item.getAlias(), null, index, spec.storeColumns[index]);
            }
            nodes.add(node);
            // There is one column per item, in order, so row positions match the collector's
            // columns.
            collector.add(spec.resolved != null ? spec.resolved[i] : node.getColumn(i, spec.items.size()));
        }
        return this;
    }

    public ResultSet run() throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        while (source.next()) {
            // The whole store row is copied, so any node can read any fetched position.
            Object[] stored = new Object[source.getColumnCount()];
            for (int i = 0; i < stored.length; i++) stored[i] = source.getValue(i);
            ResultContext context = new ResultContext(stored);
            Object[] row = new Object[nodes.size()];
            for (int i = 0; i < row.length; i++) row[i] = nodes.get(i).getResult(context).getValue();
            rows.add(row);
        }
        // The source is closed only when prepare asked for it; otherwise the caller still owns it.
        if (closeSource) source.close();
        // All rows are read before returning, so the whole result is held in memory.
        return new MemoryResultSet(collector.getColumns(), rows);
    }
}
