package com.prilelia.desktop.persistency;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.persistence.PersistenceException;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.derby.jdbc.EmbeddedDataSource;

import com.prilelia.desktop.model.db.CachedWeblinkImage;
import com.prilelia.desktop.model.db.PrimaryKeyed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The program's data store: maps the entities (one table each, one column per field, named as the field)
 * to the embedded Derby database with plain JDBC.
 */
public class Database {

	private static final Database instance = new Database();

	/** Calendar in the database's time zone, used to store and read dates. */
	public java.util.Calendar calendar;

	/** Persistent fields of each class (declared fields only, the superclasses have their own entry). */
	final Map<Class, Field[]> fieldCache = new ConcurrentHashMap<>();

	public EmbeddedDataSource dataSource;

	/** Connection used outside transactions. */
	public Connection connection;

	/** Connection of the transaction running in the current thread. */
	private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

	public static Database getInstance() {
		return instance;
	}

	public void connect(EmbeddedDataSource ds) throws SQLException {
		connection = ds.getConnection();
		dataSource = ds;
	}

	/**
	 * Closes the connection and shuts the database down.
	 */
	public void close() {
		try {
			connection.close();
			// The shutdown happens on the next connection attempt, which Derby answers with the
			// exception handled below.
			dataSource.setShutdownDatabase("shutdown");
			dataSource.getConnection().close();
		} catch (SQLException e) {
			// Derby reports a successful shutdown as an exception (SQL state 08006).
			if (!"08006".equals(e.getSQLState())) {
				e.printStackTrace();
			}
		}
	}

	private Connection con() {
		Connection con = transaction.get();
		return con != null ? con : connection;
	}

	String tableName(Class cls) {
		// The nearest class with a non-empty @Table name decides. Without one, the simple name of
		// the given class is used, not that of a superclass.
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			Table table = (Table) c.getAnnotation(Table.class);
			if (table != null && !table.name().isEmpty()) {
				return table.name();
			}
		}
		return cls.getSimpleName();
	}

	/**
	 * @return the fields of this class that are stored in a column (not those of the superclasses).
	 */
	private Field[] declaredColumns(Class cls) {
		// Two threads may both build the array for a class. The results are equal, so either one
		// may stay in the cache.
		Field[] fields = fieldCache.get(cls);
		if (fields == null) {
			List<Field> list = new ArrayList<>();
			for (Field field : cls.getDeclaredFields()) {
				String name = field.getName();
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
						|| field.isAnnotationPresent(Transient.class) || field.isAnnotationPresent(NotPersisted.class)
						|| name.startsWith("_") || name.startsWith("$") || name.startsWith("shadow$")) {
					continue;
				}
				// Done once per field because of the cache; it lets private fields be read and
				// written.
				field.setAccessible(true);
				list.add(field);
			}
			fields = list.toArray(new Field[0]);
			fieldCache.put(cls, fields);
		}
		return fields;
	}

	/**
	 * @return the column fields of a class and its superclasses, except pk and skipColumns,
	 * in the order EntitySqlBuilder writes them.
	 */
	private List<Field> columns(Class cls, Set<String> skipColumns) {
		List<Field> columns = new ArrayList<>();
		Set<String> names = new HashSet<>();
		for (Class c = cls; c != null; c = c.getSuperclass()) {
			for (Field field : declaredColumns(c)) {
				String name = field.getName();
				// The subclass is walked first, so a field that hides a superclass field of the
				// same name wins. The superclass one is then skipped through names. pk is left out
				// because write and columnList place it themselves.
				if (!"pk".equals(name) && (skipColumns == null || !skipColumns.contains(name)) && names.add(name)) {
					columns.add(field);
				}
			}
		}
		return columns;
	}

	/**
	 * @return "pk, column1, column2, ..." for a SELECT of the class, without the given columns.
	 */
	public static String columnList(Class cls, Set<String> skipColumns) {
		// pk always comes first, followed by the columns in the same order as columns() returns
		// them.
		StringBuilder list = new StringBuilder("pk");
		for (Field field : instance.columns(cls, skipColumns)) {
			list.append(", ").append(field.getName());
		}
		return list.toString();
	}

	/**
	 * Inserts the entity if it has no primary key yet (and sets the new one), else updates its row.
	 */
	public void save(PrimaryKeyed entity) {
		Set<String> skipColumns = entity instanceof SkipColumnsProvider ? ((SkipColumnsProvider) entity).getSkipColumnsOnSave() : null;
		// A pk of 0 means the entity is not stored yet, so it is inserted and the database
		// generates the key.
		write(entity, entity.getPk() == 0, false, skipColumns);
	}

	/**
	 * Stores the entity under its own primary key: updates the row with that key or inserts one.
	 */
	public void replace(PrimaryKeyed entity) {
		// An existing row is updated. Otherwise the row is inserted with the entity's own pk
		// instead of a generated one.
		boolean exists = queryInt("SELECT COUNT(*) FROM " + tableName(entity.getClass()) + " WHERE pk=" + entity.getPk()) > 0;
		write(entity, !exists, true, null);
	}

	private void write(PrimaryKeyed entity, boolean insert, boolean withPk, Set<String> skipColumns) {
		List<Object> values = new ArrayList<>();
		// The values must follow the placeholder order of EntitySqlBuilder. An insert with its own
		// key puts pk first, then the columns. An update puts the columns first and pk last, for
		// its WHERE pk=?.
		if (insert && withPk) {
			values.add(entity.getPk());
		}
		try {
			for (Field field : columns(entity.getClass(), skipColumns)) {
				values.add(field.get(entity));
			}
		} catch (IllegalAccessException e) {
			throw new PersistenceException(e);
		}
		if (!insert) {
			values.add(entity.getPk());
		}
		// The builder gets the same skipColumns, so its placeholders line up with the values
		// collected above.
		String sql = new EntitySqlBuilder(this, entity, insert, withPk, skipColumns).build().sql;
		boolean generatesKey = insert && !withPk;
		Connection con = con();
		// Derby reads the generated key as the connection's last identity: no other insert may come between
		synchronized (con) {
			try (PreparedStatement statement = generatesKey ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql)) {
				bind(statement, values);
				statement.executeUpdate();
				if (generatesKey) {
					try (ResultSet keys = statement.getGeneratedKeys()) {
						if (keys.next()) {
							// With no generated key row, the pk stays 0.
							entity.setPk(keys.getInt(1));
						}
					}
				}
			} catch (SQLException e) {
				throw new PersistenceException(sql, e);
			}
		}
	}

	public void deleteEntity(PrimaryKeyed entity) {
		deleteWhere("pk=?", entity.getClass(), Collections.singletonList(entity.getPk()));
	}

	public <T> void deleteWhere(String where, Class<T> cls, List<?> args) {
		// The where text goes into the SQL as given. Its ? placeholders take args in order, and
		// null args means there are no placeholders.
		execute("DELETE FROM " + tableName(cls) + " WHERE " + where, args);
	}

	public <T> void deleteWhereArgs(String where, Class<T> cls, Object... args) {
		deleteWhere(where, cls, Arrays.asList(args));
	}

	/**
	 * Removes the icons the user added (the program's own icons stay).
	 */
	public void resetCachedIcons() {
		deleteWhere("systemIcon=FALSE", CachedWeblinkImage.class, null);
	}

	public <T> List<T> selectWhere(Class<T> cls, String where, List<?> args) {
		List<T> result = new ArrayList<>();
		select(cls, "SELECT *", where, args, result::add);
		return result;
	}

	public <T> List<T> selectWhereArgs(Class<T> cls, String where, Object... args) {
		return selectWhere(cls, where, Arrays.asList(args));
	}

	/**
	 * @return the first entity that matches, or null.
	 */
	public <T> T selectFirst(Class<T> cls, String where, List<?> args) {
		List<T> result = selectWhere(cls, where, args);
		return result.isEmpty() ? null : result.get(0);
	}

	public <T> T findByPk(int pk, Class<T> cls) {
		return selectFirst(cls, "pk=?", Collections.singletonList(pk));
	}

	/**
	 * Reads the entities with a select part of one's own (e.g. fewer columns) and hands each to the function.
	 */
	public <T> void selectFromWhere(Class<T> cls, String select, String where, Function1<? super T, Unit> function) {
		select(cls, select, where, null, function::invoke);
	}

	private <T> void select(Class<T> cls, String select, String where, List<?> args, Consumer<T> consumer) {
		String sql = select + " FROM " + tableName(cls) + " WHERE " + where;
		Map<String, Field> fields = new HashMap<>();
		for (Field field : columns(cls, null)) {
			fields.put(field.getName().toLowerCase(), field);
		}
		try (PreparedStatement statement = con().prepareStatement(sql)) {
			bind(statement, args);
			try (ResultSet rs = statement.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				// Every entity class needs a no-argument constructor, which may be private.
				Constructor<T> constructor = cls.getDeclaredConstructor();
				constructor.setAccessible(true);
				while (rs.next()) {
					T entity = constructor.newInstance();
					// Selected columns without a matching field are ignored, so a SELECT * on a
					// table with extra columns still reads.
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						// Derby reports unquoted column names in upper case, so both sides are
						// lowercased to match the field names.
						String column = meta.getColumnName(i).toLowerCase();
						// Any class read with a pk column must implement PrimaryKeyed, or this
						// cast throws.
						if ("pk".equals(column)) {
							((PrimaryKeyed) entity).setPk(rs.getInt(i));
							continue;
						}
						Field field = fields.get(column);
						if (field != null) {
							Object value = read(rs, i, field.getType());
							// An SQL NULL read into a primitive field is not set, so the field
							// keeps the value the constructor gave it.
							if (value != null || !field.getType().isPrimitive()) {
								field.set(entity, value);
							}
						}
					}
					// Called after all columns are set and before the entity is handed on.
					if (entity instanceof LoadListener) {
						((LoadListener) entity).hasLoaded();
					}
					consumer.accept(entity);
				}
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw new PersistenceException(sql, e);
		}
	}

	private Object read(ResultSet rs, int i, Class type) throws SQLException {
		if (type == String.class) {
			return rs.getString(i);
		}
		if (type == Date.class) {
			// Each call gets a copy of the calendar because the driver may change the calendar it
			// is given, and this one is shared between threads.
			Timestamp timestamp = calendar != null ? rs.getTimestamp(i, (java.util.Calendar) calendar.clone()) : rs.getTimestamp(i);
			return timestamp == null ? null : new Date(timestamp.getTime());
		}
		if (type == byte[].class) {
			return rs.getBytes(i);
		}
		if (type == BigInteger.class) {
			// BigInteger is stored as a decimal, and any fraction in the column is dropped here.
			BigDecimal value = rs.getBigDecimal(i);
			return value == null ? null : value.toBigInteger();
		}
		Object value;
		if (type.isEnum()) {
			int ordinal = rs.getInt(i);
			// Enums are stored as ordinals, so reordering or inserting constants changes the
			// meaning of stored rows. An ordinal beyond the constants throws.
			value = type.getEnumConstants()[ordinal];
		} else if (type == int.class || type == Integer.class) {
			value = rs.getInt(i);
		} else if (type == long.class || type == Long.class) {
			value = rs.getLong(i);
		} else if (type == boolean.class || type == Boolean.class) {
			value = rs.getBoolean(i);
		} else if (type == double.class || type == Double.class) {
			value = rs.getDouble(i);
		} else if (type == float.class || type == Float.class) {
			value = rs.getFloat(i);
		} else if (type == short.class || type == Short.class) {
			value = rs.getShort(i);
		} else {
			value = rs.getObject(i);
		}
		// This must come right after the getter. The primitive getters return 0 or false for NULL,
		// and this turns that back into null.
		return rs.wasNull() ? null : value;
	}

	private void bind(PreparedStatement statement, List<?> values) throws SQLException {
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			int index = i + 1;
			if (value == null) {
				// setNull needs the SQL type, which is taken from the statement's parameter
				// metadata.
				statement.setNull(index, statement.getParameterMetaData().getParameterType(index));
			} else if (value instanceof Date) {
				Timestamp timestamp = new Timestamp(((Date) value).getTime());
				if (calendar != null) {
					statement.setTimestamp(index, timestamp, (java.util.Calendar) calendar.clone());
				} else {
					statement.setTimestamp(index, timestamp);
				}
			} else if (value instanceof Enum) {
				statement.setInt(index, ((Enum) value).ordinal());
			} else if (value instanceof BigInteger) {
				statement.setBigDecimal(index, new BigDecimal((BigInteger) value));
			} else {
				statement.setObject(index, value);
			}
		}
	}

	public void execute(String sql, List<?> args) {
		try (PreparedStatement statement = con().prepareStatement(sql)) {
			bind(statement, args);
			statement.execute();
		} catch (SQLException e) {
			throw new PersistenceException(sql, e);
		}
	}

	/**
	 * @return the rows of a query, each as an array of its column values.
	 */
	public List<Object[]> rawQuery(String sql, List<?> args) {
		List<Object[]> rows = new ArrayList<>();
		try (PreparedStatement statement = con().prepareStatement(sql)) {
			bind(statement, args);
			try (ResultSet rs = statement.executeQuery()) {
				int count = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new PersistenceException(sql, e);
		}
		return rows;
	}

	/**
	 * @return the first column of the first row, 0 if there is none.
	 */
	public int queryInt(String sql) {
		List<Object[]> rows = rawQuery(sql, null);
		// No row or a NULL gives 0, and other numbers are truncated by intValue, so 2.9 becomes 2.
		return rows.isEmpty() || rows.get(0)[0] == null ? 0 : ((Number) rows.get(0)[0]).intValue();
	}

	/**
	 * @return the first column of the first row, null if there is none.
	 */
	public String queryString(String sql) {
		List<Object[]> rows = rawQuery(sql, null);
		return rows.isEmpty() || rows.get(0)[0] == null ? null : rows.get(0)[0].toString();
	}

	/**
	 * Runs the code in one transaction on a connection of its own, which the calls of this thread use meanwhile:
	 * committed at the end, rolled back if the code throws. Within a running transaction the code just runs in it.
	 */
	public void runTransaction(TransactionRunner runner) {
		// A nested call runs on the outer connection with no commit of its own. If it throws, the
		// outer call rolls back everything.
		Connection running = transaction.get();
		if (running != null) {
			runner.runInTransaction(running);
			return;
		}
		try (Connection con = dataSource.getConnection()) {
			// With autocommit off, the statements of the transaction stay uncommitted until the
			// commit below.
			con.setAutoCommit(false);
			transaction.set(con);
			try {
				runner.runInTransaction(con);
				con.commit();
			} catch (RuntimeException | Error e) {
				con.rollback();
				throw e;
			} finally {
				// The connection is unbound from the thread before try-with-resources closes it,
				// so later calls of this thread fall back to the shared connection.
				transaction.remove();
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	public void runInTransaction(Runnable runnable) {
		runTransaction(con -> runnable.run());
	}

	/** A data source for the embedded database at the given path, with the user, password and territory the program opens its database with. */
	public static EmbeddedDataSource createDataSource(String databaseName) {
		EmbeddedDataSource ds = new EmbeddedDataSource();
		ds.setDatabaseName(databaseName);
		ds.setUser("sa");
		ds.setPassword("CGDesktopDB");
		ds.setConnectionAttributes("territory=en");
		return ds;
	}

	/** Opens the database of a backup and shuts it down again; throws if it cannot be opened. */
	public static void verifyDatabase(com.prilelia.desktop.network.TimestampedFile backup) throws SQLException {
		// The database lies in a subfolder named after AppConstants.appName inside the backup
		// folder.
		EmbeddedDataSource ds = createDataSource(new java.io.File(backup.file, AppConstants.appName).getAbsolutePath());
		ds.getConnection().close();
		ds.setShutdownDatabase("shutdown");
		try {
			ds.getConnection().close();
		} catch (SQLException e) {
			// Derby reports a successful shutdown of one database with error code 45000
			if (e.getErrorCode() != 45000) {
				throw e;
			}
		}
	}

	public static boolean canConnect(com.prilelia.desktop.network.TimestampedFile backup) {
		try {
			verifyDatabase(backup);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
}
