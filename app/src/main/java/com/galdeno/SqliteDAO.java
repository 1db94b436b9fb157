/*
 * Maps annotated entity objects to rows of a SQLite table by reflection. columns lists the stored
 * fields of a class, idField picks the key among them, and table reads the table name. values
 * turns an entity into ContentValues for insert and update, and the two read methods turn a cursor
 * cell back into a field's Java type. Every query goes through the single database handle given to
 * the constructor.
 */
package com.galdeno;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 按注解把实体存入SQLite：@Table给出表名，@Id给出主键字段，@Transient字段不存，列名即字段名。
 */
public class SqliteDAO {
	private final SQLiteDatabase db;

	public SqliteDAO(SQLiteDatabase db) {
		this.db = db;
	}

	/** 按主键读出已存的行，作为新实体返回；不存在时返回null */
	@SuppressWarnings("unchecked")
	public <T> T loadByPrimaryKey(T entity) {
		// The key is matched as text: String.valueOf of the id goes into the selection argument,
		// so an id of 42 is sent as "42" and a null id as "null".
		Field id = idField(entity.getClass());
		Cursor cursor = db.query(table(entity.getClass()), null, id.getName() + "=?",
				new String[] { String.valueOf(get(id, entity)) }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			// newInstance needs a no-argument constructor this code can reach. Any failure here,
			// reflective or from the cursor, is rethrown as IllegalStateException.
			T loaded = (T) entity.getClass().newInstance();
			for (Field field : columns(entity.getClass())) {
				// Fields that have no matching column in the result keep the defaults of the new
				// instance.
				int index = cursor.getColumnIndex(field.getName());
				if (index >= 0) {
					field.set(loaded, read(cursor, index, field.getType()));
				}
			}
			return loaded;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			cursor.close();
		}
	}

	/** 插入实体；autoId为true时主键由数据库生成并写回实体 */
	public <T> T insert(T entity, boolean autoId) {
		Field id = idField(entity.getClass());
		ContentValues values = values(entity);
		if (autoId) {
			// Removing the key column lets SQLite assign the row id. For example, a new row id of
			// 17 is written back through read(17, int.class) as Integer 17.
			values.remove(id.getName());
		}
		// insertOrThrow raises an SQLException on a constraint failure instead of returning -1.
		long rowId = db.insertOrThrow(table(entity.getClass()), null, values);
		if (autoId) {
			try {
				id.set(entity, read(rowId, id.getType()));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return entity;
	}

	/** 按主键更新，返回改动的行数 */
	public int updateByPrimaryKey(Object entity) {
		Field id = idField(entity.getClass());
		// Every stored field is written, the key included, and null fields become NULL in the row.
		return db.update(table(entity.getClass()), values(entity), id.getName() + "=?",
				new String[] { String.valueOf(get(id, entity)) });
	}

	private static String table(Class<?> type) {
		// A class without @Table fails here with a NullPointerException.
		return type.getAnnotation(Table.class).name();
	}

	private static Field idField(Class<?> type) {
		// Only stored fields are searched, so an @Id on a static or @Transient field is never
		// found. If several fields carry @Id, the first in declaration order wins.
		for (Field field : columns(type)) {
			if (field.isAnnotationPresent(Id.class)) {
				return field;
			}
		}
		throw new IllegalArgumentException(type + " has no @Id field");
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// getDeclaredFields returns only the class's own fields, so fields of a superclass are
		// never stored or loaded.
		for (Field field : type.getDeclaredFields()) {
			if (!field.isAnnotationPresent(Transient.class) && !Modifier.isStatic(field.getModifiers())
					&& !field.isSynthetic()) {
				// setAccessible lets the later get and set calls reach private fields.
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static Object get(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ContentValues values(Object entity) {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			Object value = get(field, entity);
			if (value == null) {
				values.putNull(field.getName());
			} else if (value instanceof Double || value instanceof Float) {
				values.put(field.getName(), ((Number) value).doubleValue());
			} else if (value instanceof Number) {
				values.put(field.getName(), ((Number) value).longValue());
			} else if (value instanceof Boolean) {
				values.put(field.getName(), (Boolean) value);
			} else {
				// Any other value, such as an enum, is stored as the text from its toString.
				values.put(field.getName(), value.toString());
			}
		}
		return values;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (cursor.isNull(index)) {
			// A NULL cell gives null for a boxed type, and 0 or false for a primitive, because a
			// primitive field cannot hold null.
			return type.isPrimitive() ? read(0L, type) : null;
		}
		if (type == String.class) {
			return cursor.getString(index);
		}
		if (type == double.class || type == Double.class) {
			return cursor.getDouble(index);
		}
		if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		}
		// Every remaining type is read as a long and then narrowed by the second read method.
		return read(cursor.getLong(index), type);
	}

	/**
	 * Narrowing uses plain Java casts: 300 as short stays 300, while 70000 as short wraps to 4464.
	 * Any type not listed, long and Long included, receives the Long unchanged.
	 */
	private static Object read(long value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return (int) value;
		}
		if (type == short.class || type == Short.class) {
			return (short) value;
		}
		if (type == boolean.class || type == Boolean.class) {
			return value != 0;
		}
		if (type == double.class || type == Double.class) {
			return (double) value;
		}
		if (type == float.class || type == Float.class) {
			return (float) value;
		}
		return value;
	}
}
