/*
 * Builds one POST request whose filter values go into a JSON body, with key-column values set on
 * it as literals. expand seeds fixedValues for key columns and a TokenCollector for each column
 * with an operator-30 or operator-21 name, each starting from the column default, then lets the
 * query options walk the condition tree. Comparisons, IN lists and bare boolean tests append
 * formatted values to a collector or overwrite a seeded fixed value. OR, NOT, LIKE, IS NULL,
 * EXISTS and unknown conditions null both maps, which leaves the request without literals or body.
 * buildJsonBody turns collector names written as '/' paths into nested objects and arrays.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.autorestphoenix.api.ParamBuffer;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.core.AuthType;
import dratalix.autorestphoenix.api.core.Strings;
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

public class JsonBodyVisitor extends QueryRecordBase implements RequestExpander
{
   private final RestConnection context;
   /**
    * Collectors keyed by parameter name, which is also the JSON path of their value in the body.
    */
   private Map<String, TokenCollector> paramsByName;
   /**
    * Key-column values sent as literals; visits only overwrite keys seeded by expand and never add
    * new ones.
    */
   private Map<String, String> fixedValues;

   public JsonBodyVisitor(RestConnection context)
   {
      this.context = context;
   }

   /**
    * Falls back to the column's own name, so a column without a configured name is addressed by
    * that name.
    */
   private static String paramName(ColumnSpec spec, int operator)
   {
      String name = spec.operatorValue(operator);
      if (name == null)
         name = spec.getName();
      return name;
   }

   @Override
   public List<ParamBuffer> expand(ParamBuffer requestBuffer, PxRestPager pager, QueryOptions options)
   {
      List<ParamBuffer> result = new LinkedList<ParamBuffer>();

      this.fixedValues = new HashMap<String, String>();
      this.paramsByName = new HashMap<String, TokenCollector>();

      // The single outgoing request wraps requestBuffer as a POST; expand always returns a list
      // holding just this buffer.
      UrlCodec urlBuffer = new UrlCodec(AuthType.POST, requestBuffer);

      MetadataField[] fields = pager.getQuery().getRootNode().getColumns();

      for (MetadataField field : fields)
      {
         ColumnSpec spec = (ColumnSpec) field.getRecord();
         // Key columns, those with a key index of zero or more, go to fixedValues whatever names
         // they carry; boolean keys start as "false".
         if (spec.getKeyIndex() >= 0)
         {
            if (spec.getType().isBoolean())
               this.fixedValues.put(paramName(spec, 21), "false");
            else
               this.fixedValues.put(paramName(spec, 21), spec.getDefaultValue());
         }
         else if (spec.operatorValue(30) != null)
         {
            LinkedList<String> selectedValues = new LinkedList<String>();
            if (spec.getDefaultValue() != null)
               selectedValues.add(spec.getDefaultValue());
            this.paramsByName.put(paramName(spec, 30), new TokenCollector(selectedValues));
         }
         else if (spec.operatorValue(21) != null)
         {
            if (spec.getType().isBoolean())
               this.paramsByName.put(paramName(spec, 21), new TokenCollector("false"));
            else
               this.paramsByName.put(paramName(spec, 21), new TokenCollector(spec.getDefaultValue()));
         }
      }

      ObjectNode bodyValue = null;

      if (options != null)
         options.accept(this);

      if (this.fixedValues != null)
      {
         for (Map.Entry<String, String> field : this.fixedValues.entrySet())
         {
            // A key with no default and no matching condition is left off the request.
            if (field.getValue() == null)
               continue;
            urlBuffer.setLiteral((String) field.getKey(), (String) field.getValue());
         }

      }

      if (this.paramsByName != null)
      {
         bodyValue = buildJsonBody(this.paramsByName);
      }

      // buildJsonBody returns null when every collector is empty, and then no body is set.
      if (bodyValue != null)
         urlBuffer.setBody(bodyValue.toString());
      result.add(urlBuffer);

      return result;
   }

   // Keys are '/'-separated paths; a trailing [n] on a segment selects an array element.
   protected ObjectNode buildJsonBody(Map<String, TokenCollector> valuesMap)
   {
      // The body is created lazily, so it stays null unless at least one collector has a value.
      ObjectNode body = null;
      for (Map.Entry<String, TokenCollector> argument : valuesMap.entrySet())
      {
         TokenCollector param = (TokenCollector) argument.getValue();
         if (param.isEmpty())
            continue;
         if (body == null)
            body = Strings.MAPPER.createObjectNode();
         String[] pathFragments = Strings.split(argument.getKey(), '/');
         ObjectNode node = body;
         for (int i = 0; i < pathFragments.length; i++)
         {
            String label = pathFragments[i];
            int index = -1;
            // "items[2]" gives label "items" and index 2; a segment without brackets keeps index
            // -1.
            if (label.matches("^.*\\[[0-9]+\\]$"))
            {
               int start = label.lastIndexOf('[');
               index = Integer.parseInt(label.substring(start + 1, label.length() - 1));
               label = label.substring(0, start);
            }
            // Only segments before the last create containers; the last segment is used as
            // written, any bracket included, as the field name.
            if (i < pathFragments.length - 1)
            {
               // A container already at this label must be an array when an index is given and an
               // object otherwise, or the cast throws ClassCastException.
               if (node.has(label))
               {
                  if (index >= 0)
                  {
                     ArrayNode child = (ArrayNode) node.get(label);
                     // Pads the array with empty objects up to the index: index 2 on an empty
                     // array adds three objects.
                     while (child.size() <= index)
                        child.add(Strings.MAPPER.createObjectNode());
                     node = (ObjectNode) child.get(index);
                  }
                  else
                  {
                     node = (ObjectNode) node.get(label);
                  }
               }
               else if (index >= 0)
               {
                  ArrayNode child = Strings.MAPPER.createArrayNode();
                  node.set(label, child);
                  while (child.size() <= index)
                     child.add(Strings.MAPPER.createObjectNode());
                  node = (ObjectNode) child.get(index);
               }
               else
               {
                  ObjectNode child = Strings.MAPPER.createObjectNode();
                  node.set(label, child);
                  node = child;
               }
            }
         }
         // State 1 or -1 writes text as one scalar value; any other state writes items as a JSON
         // array.
         if ((param.state == 1) || (param.state == -1))
            node.put(pathFragments[(pathFragments.length - 1)], param.text);
         else
         {
            ArrayNode array = Strings.MAPPER.createArrayNode();
            for (String listItem : param.items)
               array.add(listItem);
            node.set(pathFragments[(pathFragments.length - 1)], array);
         }
      }
      return body;
   }

   @Override
   public void visit(AndExpression expression) throws PhoenixException
   {
      for (int i = 0; i < expression.getCount(); i++)
         expression.getChild(i).accept(this);
   }

   @Override
   public void visit(OrExpression expression) throws PhoenixException
   {
      // Abandon parameter mapping: set all variables to null.
      paramsByName = null;
      // With both maps null, expand sets no literals and builds no body, so the request keeps only
      // what requestBuffer already held.
      fixedValues = null;
   }

   @Override
   public void visit(ComparisonExpression expression) throws PhoenixException
   {
      if (this.paramsByName == null)
         return;
      MetadataField field = expression.getFieldRef().getField();
      ColumnSpec spec = (ColumnSpec) field.getRecord();
      String name = spec.operatorValue(expression.getOperator());
      // An operator-21 condition on a column with only an operator-30 name appends to that
      // column's list collector.
      if ((name == null) && (expression.getOperator() == 21))
         name = spec.operatorValue(30);
      if (name == null)
         return;

      Object value = expression.evaluate(this.context, spec.getType());
      if (value == null)
         return;

      int modPos = name.indexOf(',');
      String modifier = null;
      if (modPos > -1)
      {
         modifier = name.substring(modPos + 1);
         name = name.substring(0, modPos);
      }

      String formattedValue = ValueFormatter.formatValue(field.getOrdinalCount(), value, modifier, false);
      TokenCollector param = (TokenCollector) this.paramsByName.get(name);
      // With no collector, the value only replaces an existing fixed value; a name in neither map
      // is dropped.
      if (param == null)
      {
         if (this.fixedValues.containsKey(name))
         {
            this.fixedValues.put(name, formattedValue);
         }
      }
      else
      {
         // Repeated conditions on one name accumulate in the collector instead of abandoning
         // mapping.
         param.append(formattedValue);
      }
      expression.getFieldRef().accept(this);
   }

   @Override
   public void visit(InExpression expression) throws PhoenixException
   {
      if (this.paramsByName == null)
         return;
      MetadataField field = expression.getFieldRef().getField();
      ColumnSpec spec = (ColumnSpec) field.getRecord();

      // Through paramName the column's own name stands in when no IN name is configured.
      String name = paramName(spec, expression.getOperator());
      if (name == null)
         return;
      Object[] values = expression.evaluate(this.context, spec.getType());
      if ((values == null) || (values.length == 0))
         return;
      TokenCollector param;

      int modPos = name.indexOf(',');
      String modifier = null;
      if (modPos > -1)
      {
         modifier = name.substring(modPos + 1);
         name = name.substring(0, modPos);
      }

      // Only collectors take IN values; fixed key values are left unchanged by an IN list.
      param = (TokenCollector) this.paramsByName.get(name);
      if (param != null)
      {
         for (int i = 0; i < values.length; i++)
         {
            param.append(ValueFormatter.formatValue(field.getOrdinalCount(), values[i], modifier, false));
         }
      }
      expression.getFieldRef().accept(this);
   }

   @Override
   public void visit(NotExpression expression) throws PhoenixException
   {
      // Abandon parameter mapping: set all variables to null.
      paramsByName = null;
      fixedValues = null;
   }

   @Override
   public void visit(LikeExpression expression) throws PhoenixException
   {
      // Abandon parameter mapping: set all variables to null.
      paramsByName = null;
      fixedValues = null;
   }

   @Override
   public void visit(IsNullExpression expression) throws PhoenixException
   {
      // Abandon parameter mapping: set all variables to null.
      paramsByName = null;
      fixedValues = null;
   }

   @Override
   public void visit(ExistsExpression expression) throws PhoenixException
   {
      // Abandon parameter mapping: set all variables to null.
      paramsByName = null;
      fixedValues = null;
   }

   @Override
   public void visit(FieldTest test) throws PhoenixException
   {
      if (this.paramsByName == null)
         return;
      MetadataField field = test.getField();
      ColumnSpec spec = (ColumnSpec) field.getRecord();
      if (!spec.getType().isBoolean())
         return;

      String name = paramName(spec, 21);
      if (name == null)
         return;

      // The modifier is dropped because the literal "true" needs no formatting.
      int modPos = name.indexOf(',');
      if (modPos > -1)
      {
         name = name.substring(0, modPos);
      }

      TokenCollector param = (TokenCollector) this.paramsByName.get(name);
      if (param == null)
      {
        if (this.fixedValues.containsKey(name))
         {
            this.fixedValues.put(name, "true");
         }
      }
      else
      {
         param.append("true");
      }
   }

   @Override
   public void visit(UnknownExpression expression)
      throws PhoenixException
   {
      // Abandon parameter mapping: set all variables to null.
      paramsByName = null;
      fixedValues = null;
   }
}
