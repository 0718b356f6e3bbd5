/*
 * Turns a query's filter conditions into GET request parameters, and splits the request into
 * several when one parameter carries more than one value. expand clears the two binding maps, lets
 * the query options walk their condition tree through the visit methods, then fills unbound
 * columns with defaults and writes each binding onto the request buffer. The visit methods record
 * one ParamBinding per parameter name for conditions that match a column's configured names. NOT,
 * LIKE, IS NULL, EXISTS, unknown conditions, mixed ORs and a name bound twice outside an OR call
 * reset, which nulls the maps so expand sends the request without filter parameters or defaults.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.ParamBuffer;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.Tracer;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.query.AndExpression;
import dratalix.autorestphoenix.api.query.ComparisonExpression;
import dratalix.autorestphoenix.api.query.ExistsExpression;
import dratalix.autorestphoenix.api.query.FieldTest;
import dratalix.autorestphoenix.api.query.InExpression;
import dratalix.autorestphoenix.api.query.IsNullExpression;
import dratalix.autorestphoenix.api.query.LikeExpression;
import dratalix.autorestphoenix.api.query.NotExpression;
import dratalix.autorestphoenix.api.query.OrExpression;
import dratalix.autorestphoenix.api.query.QueryOptions;
import dratalix.autorestphoenix.api.query.QueryRecordBase;
import dratalix.autorestphoenix.api.query.UnknownExpression;

/**
 * Visitor state lives in the two maps, and a null map means mapping was abandoned. Every visit
 * that adds a binding checks for that before doing anything else.
 */
public class GetQueryVisitor extends QueryRecordBase implements RequestExpander
{
   private final RestConnection context;
   private final Tracer tracer = new Tracer(Logger.getLogger(GetQueryVisitor.class.getName()));
   /**
    * Keyed by the outgoing parameter name; a later binding under the same name replaces the
    * earlier one.
    */
   private Map<String, ParamBinding> paramsByName;
   /**
    * Filled by addParam alongside paramsByName and nulled together with it by reset.
    */
   private Map<MetadataField, ParamBinding> paramsByField;

   public GetQueryVisitor(RestConnection context)
   {
      paramsByName = new HashMap<String, ParamBinding>();
      paramsByField = new HashMap<MetadataField, ParamBinding>();
      this.context = context;
   }

   @Override
   public List<ParamBuffer> expand(ParamBuffer requestBuffer, PxRestPager pager, QueryOptions options)
   {
      List<ParamBuffer> result = new ArrayList<ParamBuffer>();

      // Fresh maps on each call, so bindings or a reset from an earlier expand do not carry into
      // this one.
      this.paramsByName = new HashMap<String, ParamBinding>();
      this.paramsByField = new HashMap<MetadataField, ParamBinding>();

      // The header pair goes onto the base buffer before any splitting, so every copied request
      // made below carries it too.
      NameValuePair pair = pager.getHeaderPair();
      if (pair != null)
      {
         requestBuffer.addParam(pair.getName(), pair.getValue());
      }

      // With no options, no condition is visited; the maps stay empty and only column defaults are
      // applied.
      if (options != null)
         options.accept(this);
      result.add(requestBuffer);

      // Null here means some visit called reset; the buffer then goes out with only the header
      // pair added.
      if (paramsByName != null)
      {
         for (MetadataField field : pager.getQuery().getRootNode().getColumns())
         {
            // The name comes from operator 21, else operator 30; a column with neither is skipped.
            String name = ((ColumnSpec) field.getRecord()).operatorValue(21);
            if ((name == null) && (name = ((ColumnSpec) field.getRecord()).operatorValue(30)) == null)
               continue;
            // Names already bound by a condition keep their values; defaults only fill the gaps.
            if (paramsByName.containsKey(name))
               continue;

            // Boolean columns default to "false"; others use the record's default value, and a
            // column without one sends nothing.
            String value = ((ColumnDefinition) field.getRecord()).getType().isBoolean() ? "false" : field.getRecord().getDefaultValue();
            if (value == null)
               continue;

            addParamValue(field, name, value);
         }

         requestBuffer.setMutable(true);

         Iterator<ParamBinding> i = paramsByName.values().iterator();
         while (i.hasNext())
         {
            ParamBinding param = i.next();
            // Multi-valued bindings are written as a literal carrying their primary argument and
            // dropped, so they never split the request.
            if (param.isMultiValued())
            {
               ((UrlCodec) requestBuffer).setLiteral(param.getName(), param.getPrimaryArgument());
               i.remove();
            }
            else
            {
               // The first argument goes onto the base buffer along with its resolved attribute; a
               // binding with a single argument is finished, and one with more stays in the map
               // for splitting.
               requestBuffer.addParam(param.getName(), param.getPrimaryArgument());
               ((UrlCodec) requestBuffer).setAttribute(param.getField(), param.resolveArgument(this.context, 0));

               if (param.getArgumentCount() == 1)
                  i.remove();
            }
         }

         // Each remaining binding multiplies the requests by its argument count: A with 3
         // arguments and B with 2 grow result from 1 to 3, then to 6 buffers.
         if (!this.paramsByName.isEmpty())
         {
            for (ParamBinding param : this.paramsByName.values())
            {
               // The size is fixed before copying, so buffers added in this pass are not copied
               // again for the same binding.
               int count = result.size();
               for (int i2 = 1; i2 < param.getArgumentCount(); i2++)
               {
                  for (int j = 0; j < count; j++)
                  {
                     // Each copy starts from an existing request and adds argument i2; this cast,
                     // like the ones above, requires requestBuffer to be a UrlCodec.
                     UrlCodec buffer = new UrlCodec((UrlCodec) result.get(j));
                     buffer.addParam(param.getName(), param.getArgument(i2));
                     buffer.setAttribute(param.getField(), param.resolveArgument(context, i2));
                     result.add(buffer);
                  }
               }
            }
         }

      }

      return result;
   }

   @Override
   public void visit(AndExpression expression) throws PhoenixException
   {
      if (this.tracer.isEnabled())
      {
         this.tracer.reset();
         this.tracer.put("and", Integer.valueOf(expression.getCount()));
         this.tracer.log(Level.FINE, "AutoRESTQueryExpressionVisitorForGet");
      }
      for (int i = 0; i < expression.getCount(); i++)
         expression.getChild(i).accept(this);
   }

   @Override
   public void visit(OrExpression expression) throws PhoenixException
   {
      if (this.tracer.isEnabled())
      {
         this.tracer.reset();
         this.tracer.put("or", Integer.valueOf(expression.getCount()));
         this.tracer.log(Level.FINE, "AutoRESTQueryExpressionVisitorForGet");
      }
      // parameter mapping was already abandoned by an earlier condition
      if (this.paramsByName == null) return;
      MetadataField field = expression.getChild(0).getField();
      // a first child that tests no single field (an AND, a NOT...) is a mix as well
      if (field == null)
      {
         reset();
         return;
      }
      ColumnSpec spec = (ColumnSpec) field.getRecord();
      // Only operator 21's name can take an OR; a column without one leaves the OR unbound but
      // keeps mapping alive.
      String name = spec.operatorValue(21);
      if (name == null)
         return;

      String[] values = new String[expression.getCount()];
      for (int i = 0; i < values.length; i++)
      {
         // Every child must test the very same field object with operator 21; any other mix
         // abandons mapping for the whole query.
         if ((expression.getChild(i).getField() != field) || (expression.getChild(i).getOperator() != 21))
         {
            reset();
            return;
         }

         Object value = ((ComparisonExpression) expression.getChild(i)).evaluate(this.context, spec.getType());
         // A child that evaluates to null leaves the whole OR unbound without abandoning mapping.
         if (value == null)
            return;

         values[i] = ValueFormatter.formatValue(field.getOrdinalCount(), value, null, false);
      }

      // Values already bound under this name are merged in front, without repeats: existing [a, b]
      // plus OR values [b, c] give [a, b, c].
      if (this.paramsByName.containsKey(name))
      {
         Set<String> sortedNames = new LinkedHashSet<String>();
         sortedNames.addAll(((ParamBinding) this.paramsByName.get(name)).getArguments());
         sortedNames.addAll(Arrays.asList(values));
         values = new String[sortedNames.size()];
         int i = 0;
         for (String value : sortedNames)
         {
            values[(i++)] = value;
         }
      }

      // Replaces any earlier binding for the name; with several values, expand later sends one
      // request per value.
      addParam(field, name, values);
   }

   @Override
   public void visit(ComparisonExpression expression) throws PhoenixException
   {
      if (this.paramsByName == null)
         return;
      // Only operators 21 to 26 are mapped; any other comparison is ignored without abandoning
      // mapping.
      switch (expression.getOperator())
      {
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
            MetadataField field = expression.getFieldRef().getField();
            ColumnSpec spec = (ColumnSpec) field.getRecord();

            String name = spec.operatorValue(expression.getOperator());
            if (name == null)
               return;

            Object value = expression.evaluate(this.context, spec.getType());
            if (value == null)
               return;

            if (this.tracer.isEnabled())
            {
               this.tracer.reset();
               this.tracer.put(field.getSqlName(), ValueFormatter.formatValue(field.getOrdinalCount(), value, null, false));
               this.tracer.log(Level.FINE, "AutoRESTQueryExpressionVisitorForGet");
            }

            // A second condition on an already bound name cannot share one parameter, so mapping
            // is abandoned.
            if (this.paramsByName.containsKey(name))
            {
               reset();
               return;
            }

            // A configured name may carry a modifier after a comma: "p,m" gives parameter "p" and
            // modifier "m" for formatValue.
            int modPos = name.indexOf(',');
            String modifier = null;
            if (modPos > -1)
            {
               modifier = name.substring(modPos + 1);
               name = name.substring(0, modPos);
            }

            String formattedValue = ValueFormatter.formatValue(field.getOrdinalCount(), value, modifier, false);
            addParamValue(field, name, formattedValue);
            expression.getFieldRef().accept(this);
      }
   }

   @Override
   public void visit(InExpression expression) throws PhoenixException
   {
      // The list is evaluated here only to log its length.
      if (this.tracer.isEnabled())
      {
         this.tracer.reset();
         this.tracer.put("in", Integer.valueOf(expression.evaluateAll(this.context).length));
         this.tracer.log(Level.FINE, "AutoRESTQueryExpressionVisitorForGet");
      }
      if (this.paramsByName == null)
         return;

      MetadataField field = expression.getFieldRef().getField();

      ColumnSpec spec = (ColumnSpec) field.getRecord();

      String selectedName;

      // A dedicated IN name is preferred; without one the IN falls back to the column's
      // operator-21 name.
      String name = spec.operatorValue(expression.getOperator());
      if (name == null)
        selectedName = spec.operatorValue(21);
      else
        selectedName = null;

      if ((expression.evaluateAll(this.context).length == 1) && (selectedName != null))
         name = null;
      String key = (name == null) ? selectedName : name;
      if (key == null)
         return;

      Object[] values = expression.evaluate(this.context, spec.getType());
      // a NULL in the list leaves the IN unmapped, as a NULL leaves an OR unmapped
      if ((values == null) || (values.length == 0) || Arrays.asList(values).contains(null))
         return;

      // A name already bound by another condition abandons mapping rather than combining the two.
      if (this.paramsByName.containsKey(key))
      {
         reset();
         return;
      }

      int modPos = key.indexOf(',');
      String modifier = null;
      if (modPos > -1)
      {
         modifier = key.substring(modPos + 1);
         key = key.substring(0, modPos);
      }

      // a dedicated IN parameter takes all values as one comma-separated argument
      if (name != null)
      {
         StringBuilder value = new StringBuilder();
         for (int i = 0; i < values.length; i++)
         {
            if (i > 0)
               value.append(',');
            value.append(ValueFormatter.formatValue(field.getOrdinalCount(), values[i], modifier, false));
         }
         // Values 1, 2 and 3 become the single argument "1,2,3", so the request is not split.
         addParamValue(field, key, value.toString());
      }
      else
      {
         // Through the operator-21 name each value becomes its own argument, and expand sends one
         // request per value.
         String[] stringValues = new String[values.length];
         for (int i = 0; i < values.length; i++)
         {
            stringValues[i] = ValueFormatter.formatValue(field.getOrdinalCount(), values[i], modifier, false);
         }
         addParam(field, key, stringValues);
      }
      expression.getFieldRef().accept(this);
   }

   @Override
   public void visit(NotExpression expression) throws PhoenixException
   {
      // A NOT anywhere abandons mapping for the whole query, since the maps are shared by every
      // branch; LIKE, IS NULL, EXISTS and unknown conditions below do the same.
      reset();
   }

   @Override
   public void visit(LikeExpression expression) throws PhoenixException
   {
      reset();
   }

   @Override
   public void visit(IsNullExpression expression) throws PhoenixException
   {
      reset();
   }

   @Override
   public void visit(ExistsExpression expression) throws PhoenixException
   {
      reset();
   }

   @Override
   public void visit(FieldTest test) throws PhoenixException
   {
      if (this.paramsByName == null)
         return;

      MetadataField field = test.getField();

      ColumnSpec spec = (ColumnSpec) field.getRecord();

      // Only a boolean field used bare as a condition is mapped, and it binds the value "true".
      if (!spec.getType().isBoolean())
         return;

      String name = spec.operatorValue(21);
      if (name == null)
         return;

      if (this.tracer.isEnabled())
      {
         this.tracer.reset();
         this.tracer.put(field.getSqlName(), "true");
         this.tracer.log(Level.FINE, "AutoRESTQueryExpressionVisitorForGet");
      }

      // A second test on an already bound name abandons mapping, as in the other visits.
      if (this.paramsByName.containsKey(name))
      {
         reset();
      }
      else
      {
         addParam(field, name, new String[] { "true" });
      }
   }

   @Override
   public void visit(UnknownExpression expression)
      throws PhoenixException
   {
      reset();
   }

   private final void addParam(MetadataField field, String name, String[] values)
   {
      // each value once: expand sends one request per value, and a value named twice read its rows twice
      ParamBinding param = new ParamBinding(field, name, new LinkedHashSet<String>(Arrays.asList(values)).toArray(new String[0]));
      // Putting under an existing name replaces that binding, which is how visit(Or) stores its
      // merged list.
      this.paramsByName.put(name, param);
      this.paramsByField.put(field, param);
   }

   private final void addParamValue(MetadataField field, String name, String value)
   {
      addParam(field, name, new String[] { value });
   }

   private final void reset()
   {
      // Once both maps are null, each later binding visit returns early and expand skips defaults
      // and splitting.
      this.paramsByName = null;
      this.paramsByField = null;
   }
}
