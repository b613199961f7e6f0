package db;

// the rows of another view def whose {one}_id column holds the id of a row of this one
public class OneToMany
{
	final String m_view_def_name;

	public OneToMany(String view_def_name)
	{
		m_view_def_name = view_def_name;
	}
}
