/*
 * Callbacks around Views.update, keyed by the row's id; when beforeUpdate returns false, the
 * update and afterUpdate are skipped.
 */
package db;

public interface UpdateHook
{
	void afterUpdate(String key_value, NameValuePairs name_value_pairs, Request request);

	boolean beforeUpdate(String key_value, NameValuePairs name_value_pairs, Request request);
}
