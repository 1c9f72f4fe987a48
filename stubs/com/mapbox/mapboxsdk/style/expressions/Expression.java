// Stand-in for the Mapbox Maps SDK for Android (the renderer is not rebuilt): a style expression as
// operator and arguments, with the library's text form (numbers as floats) and JSON conversion.
package com.mapbox.mapboxsdk.style.expressions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

public class Expression {

  @Nullable
  private final String operator;
  @Nullable
  private final Expression[] arguments;

  Expression() {
    operator = null;
    arguments = null;
  }

  public Expression(@NonNull String operator, @Nullable Expression... arguments) {
    this.operator = operator;
    this.arguments = arguments;
  }

  private static Expression literal(@NonNull Object value) {
    return new ExpressionLiteral(value);
  }

  public static Expression get(@NonNull String key) {
    return new Expression("get", literal(key));
  }

  public static Expression eq(@NonNull Expression compareOne, @NonNull Number compareTwo) {
    return new Expression("==", compareOne, literal(compareTwo));
  }

  public static Expression eq(@NonNull Expression compareOne, @NonNull String compareTwo) {
    return new Expression("==", compareOne, literal(compareTwo));
  }

  public static Expression all(@NonNull Expression... input) {
    return new Expression("all", input);
  }

  /** The operator followed by the arguments: literals as their values, other arguments as arrays. */
  @NonNull
  public Object[] toArray() {
    List<Object> array = new ArrayList<>();
    array.add(operator);
    if (arguments != null) {
      for (Expression argument : arguments) {
        if (argument instanceof ExpressionLiteral) {
          array.add(((ExpressionLiteral) argument).literal);
        } else {
          array.add(argument.toArray());
        }
      }
    }
    return array.toArray();
  }

  @NonNull
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("[\"").append(operator).append("\"");
    if (arguments != null) {
      for (Expression argument : arguments) {
        builder.append(", ").append(argument.toString());
      }
    }
    builder.append("]");
    return builder.toString();
  }

  /** A string, float or boolean value. */
  public static class ExpressionLiteral extends Expression {
    private final Object literal;

    public ExpressionLiteral(@NonNull Object object) {
      if (object instanceof Number) {
        object = ((Number) object).floatValue();
      }
      this.literal = object;
    }

    @NonNull
    @Override
    public String toString() {
      return literal instanceof String ? "\"" + literal + "\"" : literal.toString();
    }
  }

  /** Turns the JSON text of an expression or filter back into an Expression. */
  public static final class Converter {

    private Converter() {
    }

    public static Expression convert(@NonNull String json) {
      return convert(JsonParser.parseString(json).getAsJsonArray());
    }

    public static Expression convert(@NonNull JsonArray jsonArray) {
      if (jsonArray.size() == 0) {
        throw new IllegalArgumentException("PropertyValue are not allowed as an expression literal, use value instead.");
      }
      String operator = jsonArray.get(0).getAsString();
      List<Expression> arguments = new ArrayList<>();
      for (int i = 1; i < jsonArray.size(); i++) {
        arguments.add(convert(jsonArray.get(i)));
      }
      return new Expression(operator, arguments.toArray(new Expression[0]));
    }

    public static Expression convert(@NonNull JsonElement jsonElement) {
      if (jsonElement.isJsonArray()) {
        return convert(jsonElement.getAsJsonArray());
      } else if (jsonElement.isJsonNull()) {
        return new ExpressionLiteral("");
      } else if (jsonElement.isJsonPrimitive()) {
        JsonPrimitive primitive = jsonElement.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
          return new ExpressionLiteral(primitive.getAsBoolean());
        } else if (primitive.isNumber()) {
          return new ExpressionLiteral(primitive.getAsFloat());
        }
        return new ExpressionLiteral(primitive.getAsString());
      }
      throw new RuntimeException("Unsupported expression conversion for " + jsonElement.getClass());
    }
  }
}
