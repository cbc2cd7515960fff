/*
 * Extends the MySQL InnoDB dialect so HQL can call useindex, rendered unchanged into SQL with a
 * boolean result type.
 */
package de.eldatro.util;

import org.hibernate.Hibernate;
import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.function.StandardSQLFunction;

public class MySQL5UseIndex extends MySQL5InnoDBDialect {
	public MySQL5UseIndex() {
		registerFunction("useindex",	new StandardSQLFunction("useindex", Hibernate.BOOLEAN));
	}
}
