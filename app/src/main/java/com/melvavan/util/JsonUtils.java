/*
 * Converts between Java objects and JSON with org.json and reflection. parseObj2Json walks the
 * value through the recursive toJson. parseJson2Obj fills a new instance from one flat JSON
 * object. The two directions look at different fields: writing uses public fields, inherited ones
 * included, while reading uses the class's own declared fields of any access.
 */
package com.melvavan.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对象与JSON之间的转换
 */
public class JsonUtils {

	/** Map为对象，集合和数组为数组，其它对象取其公有字段 */
	public static String parseObj2Json(Object obj) throws JSONException {
		return String.valueOf(toJson(obj));
	}

	/** 新建cls的对象，按JSON的键给同名字段赋值 */
	public static Object parseJson2Obj(String json, Class<?> cls) throws Exception {
		JSONObject source = new JSONObject(json);
		// cls needs a no-argument constructor this code can reach.
		Object obj = cls.newInstance();
		for (Field field : cls.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			// Static and final fields are skipped, and so are keys that are missing or hold JSON
			// null, so those fields keep their initial values.
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || source.isNull(field.getName())) {
				continue;
			}
			field.setAccessible(true);
			Object value = source.get(field.getName());
			Class<?> type = field.getType();
			// A String field takes the text of any value, so a JSON number 5 becomes "5". For
			// numbers and booleans the org.json getters convert, such as "12" to 12 or 3.7 to int
			// 3, and throw JSONException on a value they cannot convert.
			if (type == String.class) {
				field.set(obj, value.toString());
			} else if (type == int.class || type == Integer.class) {
				field.set(obj, source.getInt(field.getName()));
			} else if (type == short.class || type == Short.class) {
				field.set(obj, (short) source.getInt(field.getName()));
			} else if (type == long.class || type == Long.class) {
				field.set(obj, source.getLong(field.getName()));
			} else if (type == double.class || type == Double.class) {
				field.set(obj, source.getDouble(field.getName()));
			} else if (type == float.class || type == Float.class) {
				field.set(obj, (float) source.getDouble(field.getName()));
			} else if (type == boolean.class || type == Boolean.class) {
				// Fields of any other type, such as nested objects, lists or dates, are left
				// unset.
				field.set(obj, source.getBoolean(field.getName()));
			}
		}
		return obj;
	}

	private static Object toJson(Object obj) throws JSONException {
		if (obj == null) {
			// A null becomes JSONObject.NULL, which String.valueOf turns into "null" at the top
			// level.
			return JSONObject.NULL;
		}
		// Only these three kinds pass through unchanged. Values such as Character or an enum have
		// no public instance fields, so they fall to the last branch and come out as an empty
		// object.
		if (obj instanceof String || obj instanceof Number || obj instanceof Boolean) {
			return obj;
		}
		if (obj instanceof Map) {
			JSONObject json = new JSONObject();
			for (Iterator<?> it = ((Map<?, ?>) obj).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
				// Keys become text through String.valueOf, so a key 1 becomes "1" and a null key
				// becomes "null".
				json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return json;
		}
		if (obj instanceof Collection || obj.getClass().isArray()) {
			JSONArray json = new JSONArray();
			// Collections are copied to an array once. Arrays, primitive arrays included, are read
			// element by element through java.lang.reflect.Array, which boxes values such as int.
			Object[] items = obj instanceof Collection ? ((Collection<?>) obj).toArray() : null;
			int length = items != null ? items.length : Array.getLength(obj);
			for (int i = 0; i < length; i++) {
				json.put(toJson(items != null ? items[i] : Array.get(obj, i)));
			}
			return json;
		}
		JSONObject json = new JSONObject();
		// getFields returns only public fields, inherited ones included, and each field value is
		// converted recursively.
		for (Field field : obj.getClass().getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				try {
					json.put(field.getName(), toJson(field.get(obj)));
				} catch (IllegalAccessException e) {
					throw new JSONException(e.toString());
				}
			}
		}
		return json;
	}
}
