/*
 * Builds a parameterized INSERT or UPDATE statement for an entity. It reflects over the declared
 * fields of the entity's class and each superclass, and uses each eligible field name as a column.
 * Callers construct it, call build(), then read the sql field. Field arrays are cached in the
 * database's fieldCache, which is shared by every builder.
 */
package com.prilelia.desktop.persistency;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import com.prilelia.desktop.model.db.PrimaryKeyed;

/**
 * Utility to generate SQL code.
 *
 */
final class EntitySqlBuilder {

	private PrimaryKeyed entity;

	private boolean	withPk;

	private boolean	insert;

	/**
	 * Columns to omit.
	 */
	private Set<String> skipColumns;

	String sql;

	private Database database;

	/**
	 * skipColumns may be null; then no extra names are skipped.
	 */
	public EntitySqlBuilder(Database database, PrimaryKeyed entity, boolean insert, boolean withPk, Set skipColumns) {
		this.database = database;
		this.entity = entity;
		this.insert = insert;
		this.withPk = withPk;
		this.skipColumns = skipColumns;
	}

	public final EntitySqlBuilder build() {
		StringBuilder sql_builder = new StringBuilder(insert ? "INSERT INTO " : "UPDATE ");
		sql_builder.append(database.tableName(entity.getClass()));

		if (insert) {
			// With withPk, pk leads the column list and gets the first placeholder; any field
			// named pk is skipped below, so it never appears twice.
			if (withPk) {
				sql_builder.append("(pk");
			} else {
				sql_builder.append("(");
			}
		} else {
			sql_builder.append(" SET ");
		}

		boolean entryAdded = false;
		Class cls = entity.getClass();
		Set<String> processed_vars = new HashSet<String>();
		/*
		 * Collect the column names of all fields up the class hierarchy.
		 */
		while (cls != null) {
			Field fields[];
			if ((fields = database.fieldCache.get(cls)) == null) {
				fields = cls.getDeclaredFields();
				database.fieldCache.put(cls, fields);
			}

			for (Field field : fields) {
				try {
					field.setAccessible(true);

					String name = field.getName();
					Object value = field.get(entity);
					if ("pk".equals(name)) {
						continue;
					}
					if (name.startsWith("_")) {
						continue; // no database fields
					}
					if (field.isAnnotationPresent(NotPersisted.class)) {
						continue; // not persisted
					}
					// Subclass fields are seen first, so a superclass field with the same name is
					// dropped.
					if (processed_vars.contains(name)) {
						// already added for a field of the same name in a subclass
						continue;
					}
					if (name.equals("CREATOR")) {
						continue;
					}
					if (name.startsWith("shadow$")) {
						continue;
					}
					if (name.equals("serialVersionUID")) {
						continue;
					}
					if (name.startsWith("$change")) {
						continue;
					}

					if (skipColumns != null && skipColumns.contains(name)) {
						continue; // column explicitly skipped
					}

					// Because "pk" is already in the list, even the first field needs a separator.
					// Example: fields a and b with withPk give "(pk, a, b".
					if (entryAdded || insert && withPk) {
						sql_builder.append(", ");
					}
					entryAdded = true;
					sql_builder.append(name);
					processed_vars.add(name);
					if (!insert) {
						sql_builder.append("=? ");
					}

				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			cls = cls.getSuperclass();
		}

		if (insert) {
			sql_builder.append(") VALUES (");
			boolean hasEntry = false;
			if (withPk) {
				sql_builder.append("?");
				hasEntry = true;
			}
			// Only the number of collected columns matters here, not their order. Example: withPk
			// plus two columns yields "?,?,?".
			for (Object name : processed_vars) {
				if (hasEntry) {
					sql_builder.append(",");
				}
				hasEntry = true;
				sql_builder.append("?");
			}
			sql_builder.append(")");
		} else {
			// The pk value binds to the last parameter, after every SET column.
			sql_builder.append(" WHERE pk=?");
		}

		sql = sql_builder.toString();
		return this;
	}
}
