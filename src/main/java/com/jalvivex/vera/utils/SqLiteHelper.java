/*
 * Maps between SQLite rows and value objects by reflection. bindCursor builds one sample instance
 * of the named class and gets from getMethods a Cursor getter for each column, chosen by the type
 * of the matching field. It then creates a fresh instance for each row and copies each column into
 * it through BeanReflector. createRowFromVO goes the other way: it copies a ValueObject's
 * properties into ContentValues, leaving out the primary key and the class's excluded fields.
 * insertRow hands those values to SQLiteDatabase.insert.
 */
package com.jalvivex.vera.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvivex.vera.domain.ValueObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqLiteHelper {
	/**
	 * Excluded-field lists, keyed by class name. The first object of a class supplies its list,
	 * and later calls reuse that list.
	 */
	private static HashMap<String, ArrayList<String>> excludeGetFields = new HashMap<String, ArrayList<String>>();
	private static HashMap<String, ArrayList<String>> excludeSetFields = new HashMap<String, ArrayList<String>>();


	@SuppressWarnings("rawtypes")
	public static List bindCursor(Cursor cursor, String className) {
		String[] colNames = cursor.getColumnNames();
		int length = colNames.length;
		Class clazz = null;
		try {
			clazz = Class.forName(className);
		} catch (Exception e) {
		}
		Object newInstanceObj = null;
		try {
			newInstanceObj = clazz.getConstructor(new Class[] {}).newInstance(
					(Object[]) null);
		} catch (Exception e) {
		}
		// Getters are keyed by column position and built once from the sample instance, then
		// reused for every row.
		HashMap<Integer, Object> getters = getMethods(cursor, newInstanceObj);
		// The list stays null when the cursor has no rows, so callers get null rather than an
		// empty list.
		List list = null;
		Object obj = newInstanceObj;
		while (cursor.moveToNext()) {
			try {
				obj = ObjectFactory.createInstance(className);
			} catch (Exception e) {
			}

			for (int i = 0; i < length; i++) {
				String colName = colNames[i];
				int colId = cursor.getColumnIndex(colName);
				try {
					Object value = null;
					Method gtr = (Method) getters.get(i);

					// A column whose field type has no getter still reaches addValue, with a null
					// value.
					if (gtr != null)
						value = gtr.invoke(cursor, new Object[] { colId });

					BeanReflector.addValue(obj, colName, value);
				} catch (Exception e) {
				}
			}

			if (list == null)
				list = new ArrayList();
			list.add(obj);

		}

		// The cursor is closed here, so the caller must not read from it afterwards.
		cursor.close();
		return list;
	}

	public static ContentValues createRowFromVO(ValueObject obj) {
		ContentValues values = new ContentValues();
		Object valueObject = null;
		Map<String, Object> properties = obj.getProperties();
		Set<String> keys = properties.keySet();
		Iterator<String> iterator = keys.iterator();
		String key = "";
		ArrayList<String> excludeGetFields = getExcludeGetFields(obj);
		String primaryKey = obj.getPrimaryKey();
		while (iterator.hasNext()) {
			key = iterator.next();
			valueObject = properties.get(key);

			// if the field is not excluded
			if (excludeGetFields.indexOf(key) == -1) {
				// The primary key is never written into the row.
				if (!key.equals(primaryKey)) {

					// Only null, String, Integer, Long and Double values are stored; properties of
					// any other type are left out of the row.
					if (valueObject == null)
						values.putNull(key);
					else
					if (valueObject instanceof String)
						values.put(key, (String) properties.get(key));
					else if (valueObject instanceof Integer)
						values.put(key, (Integer) properties.get(key));
					else if (valueObject instanceof Long)
						values.put(key, (Long) properties.get(key));
					else if (valueObject instanceof Double)
						values.put(key, (Double) properties.get(key));
				}
			}

		}
		return values;
	}

	private static ArrayList<String> getExcludeGetFields(ValueObject valueObject) {
		ArrayList<String> result = excludeGetFields.get(valueObject.getClass()
				.getName());
		if (result == null) {
			result = valueObject.excludeGetFields();
			excludeGetFields.put(valueObject.getClass().getName(), result);
		}
		return result;
	}

	@SuppressWarnings("unused")
	private static ArrayList<String> getExcludeSetFields(
			ValueObject valueObject) {
		ArrayList<String> result = excludeSetFields.get(valueObject.getClass()
				.getName());
		if (result == null) {
			result = valueObject.excludeSetFields();
			excludeSetFields.put(valueObject.getClass().getName(), result);
		}
		return result;
	}

	public static HashMap<Integer, Object> getMethods(Cursor cursor,
			Object newInstanceObj) {

		HashMap<Integer, Object> map = new HashMap<Integer, Object>();
		String[] colNames = cursor.getColumnNames();
		int i = 0;
		// The cursor's class is registered with BeanReflector only the first time it is seen.
		if (!BeanReflector.isInitialized(cursor.getClass()))
			BeanReflector.register(cursor);
		for (String colName : colNames) {
			try {

				Object fieldType = BeanReflector.getFieldType(newInstanceObj,
						colName);
				Class fieldClass = (Class) fieldType;
				String name = fieldClass.getName();
				if (name != null) {
					// A field of type int gets the cursor's "int" getter. Only int, String and
					// long fields get an entry; other types, or a lookup that throws, leave the
					// column without a getter.
					if (name.equals("int")) {
						map.put(i, BeanReflector.getGetter(cursor, "int"));
					} else if (name.equals("java.lang.String")) {
						map.put(i, BeanReflector.getGetter(cursor, "string"));
					} else if (name.equals("long")) {
						map.put(i, BeanReflector.getGetter(cursor, "long"));
					}
				}
			} catch (Exception e) {

			}
			i++;
		}
		return map;

	}

	public static long insertRow(SQLiteDatabase db, ContentValues initialValues, String tableName) {
		// Returns the new row ID, or -1 if SQLiteDatabase.insert fails.
		return db.insert(tableName, null, initialValues);
	}
}
