/*
 * Callbacks around Views.insert; beforeInsert may change the pairs, and returning false cancels
 * the insert.
 */
package db;

public interface InsertHook
{
	void afterInsert(NameValuePairs name_value_pairs, int row_id, Request request);

	boolean beforeInsert(NameValuePairs name_value_pairs, Request request);
}
