/*
 * Called by View.writeForm after an edit form, inside a table element, to write extra content.
 */
package db;

import java.io.IOException;

public interface FormHook
{
	void after(View view, View.Mode mode, boolean printer_friendly, Request request) throws IOException;
}
