-- Stand-in for the larger program's people: a row for each user of stubs/realm.properties; alice is an administrator
CREATE TABLE IF NOT EXISTS people (id SERIAL PRIMARY KEY, user_name VARCHAR UNIQUE, first VARCHAR, last VARCHAR, picture VARCHAR,
	administrator BOOLEAN DEFAULT false);
INSERT INTO people (user_name, first, last, administrator) VALUES ('alice', 'Alice', 'Adams', true), ('bob', 'Bob', 'Brown', false)
	ON CONFLICT (user_name) DO NOTHING;
