/*
 * Callbacks around a delete in Views; when beforeDelete returns false, the delete and afterDelete
 * are skipped.
 */
package db;

public interface DeleteHook
{
	void afterDelete(String where, Request request);

	boolean beforeDelete(StringBuilder where, Request request);
}
