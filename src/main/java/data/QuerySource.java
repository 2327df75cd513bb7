/*
 * Supplies a query as two strings: its base text and its filter text.
 */
package data;

public interface QuerySource {

  String getQueryBase();

  String getQueryFilter();
}
