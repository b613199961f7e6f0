/*
 * The signed-in user's id, picture and administrator flag, read from people by Request.getUser.
 */
package db;

public class Person
{
	private boolean m_administrator;
	private int m_id;
	private String m_picture;

	Person(int id, String picture, boolean administrator)
	{
		m_id = id;
		m_picture = picture;
		m_administrator = administrator;
	}

	public int getId()
	{
		return m_id;
	}

	public String getPicture()
	{
		return m_picture;
	}

	public boolean isAdministrator()
	{
		return m_administrator;
	}
}
