package dratalix.autorestphoenix.api.zephyr;

import java.util.HashMap;
import java.util.Map;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnResolver;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.query.AndExpression;
import dratalix.autorestphoenix.api.query.ComparisonExpression;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryOptions;

/**
 * Resolves the URI templates of a Zephyr table from the key values of a query: every
 * "column = value" of the WHERE clause, alone or under AND, binds its column, and the first
 * template whose placeholders all find a value wins.
 */
public class ParamResolver extends ColumnResolver {
    private AbstractSession session;
    private Map<MetadataField, Object> bound;
    private Map<MetadataField, String[]> texts;

    @Override
    protected QueryParam[] resolve(AbstractSession session, Query query, Map<MetadataField, Object> values,
            QueryParam[] parameters, Map<String, String> aliases) throws PhoenixException {
        this.session = session;
        this.bound = values;
        this.texts = new HashMap<>();
        if (query.getOptions() != null)
            query.getOptions().accept(this);
        for (QueryParam p : parameters) {
            QueryParam[] resolved = p.resolve(session, query.getRootNode(), texts, aliases);
            if (resolved != null)
                return resolved;
        }
        return null;
    }

    @Override
    public void visit(AndExpression ast) throws PhoenixException {
        for (int i = 0; i < ast.getCount(); i++)
            ast.getChild(i).accept(this);
    }

    @Override
    public void visit(ComparisonExpression ast) throws PhoenixException {
        Object value = ast.evaluate(session, null);
        if (ast.getOperator() != QueryOptions.EQ || value == null)
            return;
        // The value goes into the path as the text its column type gives for a request.
        ResultColumn column = (ResultColumn) ast.getColumn().getRecord();
        bound.put(ast.getColumn(), value);
        texts.put(ast.getColumn(), new String[] { column.getValueType().format(value, column, session).toString() });
    }
}
