/*
 * Derives path and query parameter values from the query's where clause and uses them to pick the
 * first path pattern that resolves. Comparisons of type 21 and 27, AND groups of them, OR lists
 * over one column and IN lists fill primarySource with column-to-string values. They also copy
 * bound values into bindings for echoed columns and visit the used expressions with this visitor.
 * The patterns are then tried in order with primarySource and secondSource, and if none resolves,
 * the last pattern is used only when it has no '{'. Other clause types return the last pattern at
 * once, as do type 21, 27 and IN clauses whose operand type is not 34.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.ColumnResolver;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.query.ComparisonExpression;
import dratalix.autorestphoenix.api.query.OrExpression;
import dratalix.autorestphoenix.api.query.AndExpression;
import dratalix.autorestphoenix.api.query.InExpression;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryOptions;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.autorestphoenix.convert.StringConverter;

/**
 * This class is responsible for resolving path and query parameters.
 * The given query is analyzed for key values. See {@code resolveRules()}.
 */
public class PxRestQueryAdapter extends ColumnResolver {

    /**
     * Converter shared by every branch to turn bound values into the strings stored in
     * primarySource.
     */
    private final StringConverter converter = StringConverter.getInstance();

    /**
     * First, the 'where' clause of the query is analyzed for key values.
     * The following loop then iterates through the given patterns
     * and returns the first that was resolvable.
     */
    @Override
    protected QueryParam[] resolve(AbstractSession session, Query query,
                                        Map<MetadataField, Object> bindings,
                                        QueryParam[] patterns, Map<String, String> secondSource)
            throws PhoenixException {

        // Maps each column to the string values found for it; when the where clause yields nothing
        // the patterns are tried with this map empty.
        Map<MetadataField, String[]> primarySource = new HashMap<MetadataField, String[]>();
        QueryOptions where = query.getOptions();
        // A query without options goes straight to trying the patterns.
        if (where != null) {
            int type = where.getType();
            switch(type) {
                case 21:
                case 27: {
                    ComparisonExpression   c0    = (ComparisonExpression) where;
                    // For types 21 and 27 an operand that is not type 34 ends resolution with the
                    // last pattern alone; a null bound value leaves primarySource empty and falls
                    // through to the pattern loop.
                    if (c0.getOperand().getType() != 34) {
                        return new QueryParam[] { patterns[patterns.length - 1] };
                    }
                    ColumnDefinition definition = (ColumnDefinition)
                            c0.getColumn().getRecord();
                    Object boundValue = c0.evaluate(session, definition.getType());
                    if (boundValue == null) {
                        break;
                    }
                    String value = c0.getColumn().convertValue(session, this.converter,
                            boundValue).toString();
                    // a not-equal value containing pattern match chars can't resolve a path fragment
                    if ((type == 27) && containsWildcard(value)) {
                        break;
                    }
                    primarySource.put(c0.getColumn(), new String[]{value});
                    // Only echoed columns copy the raw bound value, not its string form, into
                    // bindings.
                    if (definition.isEchoed()) {
                        bindings.put(c0.getColumn(), boundValue);
                    }
                    where.accept(this);
                    break;
                }
                case 22:
                case 25: {
                    ComparisonExpression c = (ComparisonExpression) where;
                    // Types 22 and 25 put nothing into primarySource; a non-34 operand or null
                    // value just breaks to the pattern loop, otherwise echoed columns are bound
                    // and the clause is visited.
                    if (c.getOperand().getType() != 34) {
                        break;
                    }
                    ColumnDefinition definition = (ColumnDefinition)
                            c.getColumn().getRecord();
                    Object boundValue = c.evaluate(session,
                            definition.getType());
                    if (boundValue == null) {
                        break;
                    }
                    c.getColumn().convertValue(session, this.converter, boundValue).toString();
                    if (definition.isEchoed()) {
                        bindings.put(c.getColumn(), boundValue);
                    }
                    where.accept(this);
                    break;
                }
                case 28: {
                    ComparisonExpression c;
                    // Indexes of the AND children whose values were recorded, so that each can be
                    // visited on its own after the whole junction.
                    LinkedList<Integer> resolvedIndexes = new LinkedList<Integer>();
                    AndExpression junction = (AndExpression) where;
                    for (int i = 0; i < junction.getCount(); i++) {
                        QueryOptions o = junction.getChild(i);
                        // Only children of type 21 or 27 with a type-34 operand and a non-null
                        // value count; other children are passed over without stopping. Example:
                        // children of types 21, 30, 27 that both qualify give resolvedIndexes [0,
                        // 2]; a later child on the same column replaces the earlier entry in
                        // primarySource.
                        if ((o.getType() == 21) || (o.getType() == 27)) {
                            c = (ComparisonExpression) o;
                            if (c.getOperand().getType() == 34) {
                                ColumnDefinition definition = (ColumnDefinition)
                                        c.getColumn().getRecord();
                                Object boundValue = c.evaluate(session,
                                        definition.getType());
                                if (boundValue != null) {
                                    String value = c.getColumn().convertValue(session,
                                            this.converter, boundValue).toString();
                                    // a not-equal value containing pattern match chars can't resolve a path fragment
                                    if ((o.getType() != 27) || !containsWildcard(value)) {
                                        primarySource.put(c.getColumn(), new String[] { value });
                                        if (definition.isEchoed()) {
                                            bindings.put(c.getColumn(), boundValue);
                                        }
                                        resolvedIndexes.add(i);
                                    }
                                }
                            }
                        }
                    }
                    junction.accept(this);
                    // afterwards visit each comparison whose value was used
                    for (Integer k : resolvedIndexes) {
                        junction.getChild(k).accept(this);
                    }
                    break;
                }
                case 29: {
                    LinkedList<Integer> verifications = new LinkedList<Integer>();

                    OrExpression list = (OrExpression) where;
                    int hits = 0;
                    ColumnDefinition current = null;
                    // One slot per OR child; hits reaches the child count only if every child is
                    // type 21 with a type-34 operand, a non-null value and the same definition
                    // object as the first.
                    Object[] boundValues = new Object[list.getCount()];
                    for (int j = 0; j < boundValues.length; j++) {
                        QueryOptions o = list.getChild(j);
                        if (o.getType() == 21) {
                            ComparisonExpression c1 = (ComparisonExpression) o;
                            if (c1.getOperand().getType() == 34) {
                                ColumnDefinition definition = (ColumnDefinition)
                                        c1.getColumn().getRecord();
                                Object boundValue = c1.evaluate(session, definition.getType());
                                // stop on a missing value or if keyparts are mixed
                                if ((boundValue == null) || ((current != null) && (definition != current))) {
                                    break;
                                }
                                ++hits;
                                boundValues[j] = boundValue;
                                if (current == null) {
                                    current = definition;
                                }
                            }
                        }
                    }
                    // Example: three children on one column with values 1, 2 and 3 give hits 3,
                    // and that column maps to three converted strings in the same order; if the
                    // second child is on another column the loop stops at hits 1 and nothing is
                    // recorded or visited.
                    if (hits == boundValues.length) {
                        String[]    values = new String[boundValues.length];
                        ComparisonExpression c00 = (ComparisonExpression) list.getChild(0);
                        for (int k = 0; k < values.length; k++) {
                            values[k] = c00.getColumn().convertValue(session, this.converter,
                                    boundValues[k]).toString();
                            list.getChild(k).accept(this);
                        }
                        primarySource.put(c00.getColumn(), values);
                        if (current.isEchoed()) {
                            // Echoed columns bind the whole array of raw values, not a single
                            // value.
                            bindings.put(c00.getColumn(), boundValues);
                        }
                        list.accept(this);
                    }
                    break;
                }
                case 30: {
                    InExpression multi = (InExpression) where;
                    if (multi.getOperand().getType() != 34) {
                        return new QueryParam[] { patterns[patterns.length - 1] };
                    }
                    ColumnDefinition definition = (ColumnDefinition)
                            multi.getColumn().getRecord();
                    Object[] boundValues = multi.evaluate(session, definition.getType());
                    // A null or empty array, or one holding a null (as in the OR-list above),
                    // records nothing and skips the visit; the patterns are still tried.
                    if ((boundValues != null) && (boundValues.length != 0)
                            && !java.util.Arrays.asList(boundValues).contains(null)) {
                        // Values are converted in order, so values[k] matches boundValues[k];
                        // echoed columns bind the raw array.
                        String[] values = new String[boundValues.length];
                        int k = 0;
                        for (Object boundValue : boundValues) {
                            values[k++] = multi.getColumn().convertValue(session, this.converter,
                                    boundValue).toString();
                        }
                        primarySource.put(multi.getColumn(), values);
                        if (definition.isEchoed()) {
                            bindings.put(multi.getColumn(), boundValues);
                        }
                        where.accept(this);
                    }
                    break;
                }
                default:
                    // Any other clause type resolves nothing and takes the last pattern without
                    // trying the others.
                    return new QueryParam[] { patterns[patterns.length - 1] };
            }
        }
        // Earlier patterns take precedence; the first non-null result is returned as it is.
        for (QueryParam p : patterns) {
            QueryParam[] result;

            result = p.resolve(session, query.getRootNode(), primarySource, secondSource);
            if (result != null) {
                return result;
            }
        }
        // return the least specific result unless it still contains placeholders
        QueryParam pattern = patterns[patterns.length - 1];
        // The first '{' position is -1 only when the last template has no placeholder;
        // 'items/{id}' makes the result null, while 'items' is returned as the only element.
        int placeholderCount = pattern.getTemplate().indexOf('{');
        if (placeholderCount > -1) {
            return null;
        }
        return new QueryParam[] { pattern };
    }

}
