package com.fenrelio.smart;

import com.mapbox.mapboxsdk.style.expressions.Expression;

/**
 * This is used to put the layer index and building ref into
 * the filter of a style expression.
 */
final class FilterExpressionBuilder {

  /**
   * Replaces the layerIndex and buildingRef values of the filter
   * in the given expression JSON with the received parameters and
   * converts the result to an expression. Values that are not
   * present in the JSON are left untouched.
   */
  static Expression buildExpression(String json,
                                    String buildingRefFilter,
                                    int layerIndexFilter){

      // Only the last match is located, and only that occurrence of the value is rewritten in the
      // JSON.
      String layerMatcher = "\"filter-==\", \"layerIndex\", ";
      int index = json.contains(layerMatcher) ?
          json.lastIndexOf(layerMatcher) : -1;
      if(index != -1){
        String substring =
            json.substring(index+layerMatcher.length());

        substring = substring
            .substring(0, substring.indexOf("]"));
        // Written as a float, so layer 2 becomes "2.0".
        String toReplace = layerIndexFilter + ".0";
        json = json.substring(0, index+layerMatcher.length()) + toReplace
            + json.substring(index+layerMatcher.length()+substring.length());
      }

    layerMatcher = "\"filter-==\", \"buildingRef\", \"";
    index = json.contains(layerMatcher) ?
        json.lastIndexOf(layerMatcher) : -1;
    if(index != -1){
      String substring =
          json.substring(index+layerMatcher.length());

      // The value runs up to the closing quote; only this occurrence is changed, even if the
      // same text appears elsewhere in the JSON.
      substring = substring
          .substring(0, substring.indexOf("\""));
      String toReplace = buildingRefFilter;
      json = json.substring(0, index+layerMatcher.length()) + toReplace
          + json.substring(index+layerMatcher.length()+substring.length());
      }


    return Expression.Converter.convert(json);
  }
}
