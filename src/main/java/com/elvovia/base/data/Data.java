/*
 * Maps JSON objects onto the fields of model classes by reflection, and maps those fields back to
 * JSON. The central transform walks each key of a JSONObject and creates the instance through its
 * no-argument constructor when none is given. It reads "image" and "images" values into Image
 * objects, turns integer or string arrays into lists, and hands other nested objects and arrays to
 * the subclass hooks. Scalars go through setField, which turns numbers into Date or boolean
 * values. Field lookups are cached per class in a static map shared by all calls. toJSONObject
 * writes the simple class name under "cls", which transform(Package, …) later uses to choose the
 * class.
 */
package com.elvovia.base.data;

import com.androidquery.util.AQUtility;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * This class provides basic functions to transform json object to real objects.
 * You may add features to any class by extending this class to save messy codes
 * and customized specific transformations.
 * </p>
 * <p>
 * 該類幫助將json轉換為真實的對象。 用替代派生出Data類的方法來做個性化的轉換。
 * </p>
 * 
 * <pre>
 * <code>
 * protected Object transform(String name, JSONObject jo) {
 * 	if (&quot;myoddobj&quot;.equals(name)) {
 * 		return new MyOddObj(jo);
 * 	}
 * 	return null;
 * }
 * </code>
 * </pre>
 */
public abstract class Data implements Serializable {

	/**
	 * Default id 0 means "no id": equals falls back to identity when both sides return 0, and
	 * every object with id 0 shares one hash code.
	 */
	public long getId() {
		return 0;
	}

	public Map<String, Image> getImages() {
		return null;
	}

	protected String pic;

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getPic() {
		return pic;
	}

	/**
	 * Looks up only the "default" key; a subclass with another key layout must use
	 * getImage(String).
	 */
	public Image getImage() {
		Map<String, Image> map = getImages();
		return map == null ? null : map.get("default");
	}

	public Image getImage(String suggest) {
		Map<String, Image> map = getImages();
		return map == null ? null : map.get(suggest);
	}

	public String getIcon(int width) {
		Image image = getImage();
		return image == null ? null : image.getIcon(width);
	}

	public String getHero(int width) {
		Image image = getImage();
		return image == null ? null : image.getHero(width);
	}

	/**
	 * Asks for the hero URL at the image's own width, but Image caches its first hero URL, so an
	 * earlier getHero call with another width decides what this returns.
	 */
	public String getImageSrc() {
		Image image = getImage();
		return image == null ? null : image.getHero(image.getWidth());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof Data) {
			long cid = ((Data) obj).getId();
			long id = getId();
			// Example: two new objects, both with id 0, are equal only if they are the same
			// instance. Ids 5 and 5 are equal even across different subclasses, and ids 0 and 5
			// are not equal.
			if (cid == 0 && id == 0) {
				return super.equals(obj);
			} else {
				return cid == id;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return new Long(getId()).hashCode();
	}

	public static <T> T transform(T object, JSONObject jo) {
		// Uses the runtime class, so keys are matched against the subclass's fields rather than
		// against T's declared type.
		return transform((Class<T>) object.getClass(), object, jo);
	}

	public static <T> T transform(Class<T> c, JSONObject jo) {
		return transform(c, null, jo);
	}

	public static <T> T transformFirst(Class<T> c, JSONArray ja) {
		if (ja != null && ja.length() > 0) {
			return transform(c, ja.optJSONObject(0));
		}
		return null;
	}

	/**
	 * Per-class cache of JSON key to Field; a stored null marks a key already known to have no
	 * matching field.
	 */
	private static Map<Class<?>, Map<String, Field>> fieldMaps = new HashMap();

	public static <T> T transform(Class<T> c, T object, JSONObject jo) {
		// jo must be non-null; its keys are read before any instance is created.
		Iterator<String> iter = jo.keys();
		if (object == null) {
			try {
				object = c.newInstance();
			} catch (Exception e) {
				AQUtility.debug(e);
				return null;
			}
		}
		Map<String, Field> fields = fieldMaps.get(c);
		if (fields == null) {
			fields = new HashMap<String, Field>();
			fieldMaps.put(c, fields);
		}
		while (iter.hasNext()) {
			String name = iter.next();
			// Absent and JSON-null values are skipped, so when an existing object is passed in,
			// its current field value survives.
			if (!jo.isNull(name)) {
				Object value = jo.opt(name);
				// "cls" is the type tag written by toJSONObject and never a field.
				if ("cls".equals(name)) {
					continue;
				}
				// The "image" and "images" keys get special parsing only when the value is an
				// object; otherwise they fall through to the generic handling below.
				if ("image".equals(name) && value instanceof JSONObject) {
					Image image = new Image(((JSONObject) value));
					setField(c, fields, object, name, image);
					continue;
				}
				if ("images".equals(name) && value instanceof JSONObject) {
					Map<String, Image> images = Image.parseImages((JSONObject) value);
					setField(c, fields, object, name, images);
					continue;
				}
				if (value instanceof JSONObject) {
					JSONObject jo2 = (JSONObject) value;
					// A nested object becomes a field value only if the subclass hook returns
					// non-null; for non-Data targets, nested objects are dropped.
					if (object instanceof Data) {
						Object to = ((Data) object).transform(name, jo2);
						if (to != null) {
							setField(c, fields, object, name, to);
						}
					}
					continue;
				}
				if (value instanceof JSONArray) {
					JSONArray ja = (JSONArray) value;
					if (ja.length() == 0) {
						// An empty array always becomes an empty ArrayList, whatever the element
						// type the field expects.
						setField(c, fields, object, name, new ArrayList());
						continue;
					}
					// The element type is judged from the first element alone. Example: [3, "x"]
					// starts with an Integer, so every element is read with optLong, and "x"
					// becomes 0.
					Object first = ja.opt(0);
					if (first instanceof Integer || first instanceof Long) {
						List<Long> longs = new ArrayList<Long>();
						for (int i = 0; i < ja.length(); i++) {
							longs.add(ja.optLong(i, 0));
						}
						setField(c, fields, object, name, longs);
						continue;
					}
					if (first instanceof String) {
						List<String> list = new ArrayList<String>();
						for (int i = 0; i < ja.length(); i++) {
							list.add(ja.optString(i));
						}
						setField(c, fields, object, name, list);
						continue;
					}
					// Arrays of objects or of other values (for example doubles) are left to the
					// subclass hook.
					if (object instanceof Data) {
						Object to = ((Data) object).transform(name, ja);
						if (to != null) {
							setField(c, fields, object, name, to);
						}
					}
					continue;
				}
				// The remaining scalars (strings, numbers, booleans) are passed as they are, and
				// setField does any conversion.
				setField(c, fields, object, name, value);
			}

		}
		return object;
	}

	/**
	 * A cached null for a present key returns at once, so reflection is tried only once per
	 * missing name.
	 */
	private static Field getField(Class<?> c, Map<String, Field> fields, String name) {
		Field field = fields.get(name);
		if (field == null) {
			try {
				if(fields.containsKey(name)){
					return null;
				}
				field = getField(c, name);
			} catch (NoSuchFieldException e) {
			}
			fields.put(name, field);
		}
		return field;
	}

	/**
	 * Assigns a value only when the class, or a superclass below Data, declares a field with that
	 * name.
	 */
	private static void setField(Class<?> c, Map<String, Field> fields,
			Object target, String name, Object value) {
		Field field = getField(c, fields, name);
		if (field != null) {
			try {
				Class<?> ftype = field.getType();
				if(value instanceof JSONArray){
					// raw JSON arrays are never assigned to fields
				}else if (ftype.equals(Date.class)) {
					// Date fields accept only Long or Integer epoch milliseconds, e.g. 1000
					// becomes one second after the epoch; any other value leaves the field
					// unchanged.
					if (value instanceof Long) {
						field.set(target, new Date(((Long) value).longValue()));
					} else if (value instanceof Integer) {
						Integer v = (Integer) value;
						field.set(target, new Date(v.longValue()));
					}
				} else if (ftype.equals(boolean.class)
						|| ftype.equals(Boolean.class)) {
					// Numeric values count as true only when they equal 1, so 2 gives false; a
					// JSON boolean is assigned directly.
					if (value instanceof Long) {
						Long v = (Long) value;
						field.set(target, v.longValue() == 1);
					} else if (value instanceof Integer) {
						Integer v = (Integer) value;
						field.set(target, v.intValue() == 1);
					} else {
						field.set(target, value);
					}
				} else {
					// Field.set unboxes and widens for primitive fields, so an Integer fits a long
					// field, while an Integer into a Long field or a String into an int field
					// throws and ends up in the catch.
					field.set(target, value);
				}
			} catch (Exception e) {
				// Failures are only logged, and the other keys are still applied.
				AQUtility.debug(name, value.getClass());
				AQUtility.debug(e);
			}
		}
	}

	/**
	 * A null array gives an empty list. A null result from a failed instantiation is still added,
	 * so list positions match array positions.
	 */
	public static <T> List<T> transform(Class<T> type, JSONArray ja) {
		List<T> result = new ArrayList<T>();
		if (ja != null) {
			for (int i = 0; i < ja.length(); i++) {
				T o = transform(type, null, ja.optJSONObject(i));
				result.add(o);
			}
		}
		return result;
	}

	/**
	 * Hook for arrays of non-number, non-string elements; returning null leaves the field
	 * untouched.
	 */
	protected Object transform(String name, JSONArray ja) {
		// subclass implementation
		return null;
	}

	/**
	 * Hook for nested objects other than "image" and "images"; returning null leaves the field
	 * untouched.
	 */
	protected Object transform(String name, JSONObject jo) {
		return null;
	}

	/**
	 * Each element picks its own class from its "cls" key, so one array may hold several types;
	 * unlike the Class overload, ja must be non-null.
	 */
	public static List<?> transform(Package p, JSONArray ja) {
		List result = new ArrayList();
		for (int i = 0; i < ja.length(); i++) {
			Object o = transform(p, ja.optJSONObject(i));
			result.add(o);
		}
		return result;
	}

	/**
	 * The class name is built from the package and "cls". For example, package
	 * com.elvovia.base.data with cls "Wifi" gives com.elvovia.base.data.Wifi. An unknown name throws
	 * IllegalStateException.
	 */
	public static Object transform(Package p, JSONObject jo) {
		try {
			String cname = p.getName() + "." + jo.optString("cls");
			Class c = Class.forName(cname);
			// A class that exists but cannot be instantiated yields null here rather than an
			// exception.
			return transform(c, jo);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public static JSONArray toJSONArray(List<? extends Data> list) {
		JSONArray ja = new JSONArray();
		for (Data d : list) {
			JSONObject jo = d.toJSONObject();
			ja.put(jo);
		}
		return ja;
	}

	/**
	 * Field names listed here are left out of toJSONObject.
	 */
	protected String[] getNonSerializableFields() {
		return new String[0];
	}

	/**
	 * Each field value passes through toJSONValue, and putOpt drops null values. Any reflection or
	 * JSON error makes the whole result null.
	 */
	public JSONObject toJSONObject() {
		JSONObject jo = new JSONObject();
		List<Field> fields = getAllFields(getClass());
		try {
			jo.put("cls", getClass().getSimpleName());
			String[] nsf = getNonSerializableFields();
			List<String> nsfList = Arrays.asList(nsf);
			for (Field field : fields) {
				// Needed because subclass fields are private.
				field.setAccessible(true);
				String name = field.getName();
				if(nsfList.contains(name)){
					continue;
				}
				Object value = field.get(this);
				jo.putOpt(name, toJSONValue(name, value));
			}
			return jo;
		} catch (Exception e) {
			AQUtility.debug(e);
		}
		return null;
	}

	private static List<Field> getAllFields(Class<? extends Data> c) {
		List<Field> fields = new ArrayList<Field>();
		getAllFields(c, fields);
		return fields;
	}

	/**
	 * Collects fields from the class upward, subclass first, and stops before Data, so Data's own
	 * pic field is never serialized. Static and transient fields are excluded.
	 */
	private static void getAllFields(Class c, List<Field> fields) {
		Field[] fs = c.getDeclaredFields();
		for (Field f : fs) {
			if (!Modifier.isTransient(f.getModifiers())
					&& !Modifier.isStatic(f.getModifiers())) {
				fields.add(f);
			}
		}
		Class p = c.getSuperclass();
		if (p != null && !Data.class.equals(p)) {
			getAllFields(p, fields);
		}
	}

	/**
	 * Uses the uncached lookup. An unknown name makes getField return null, the dereference
	 * throws, the error is logged, and null is returned.
	 */
	public Object getFieldValue(String fieldName) {
		Class c = getClass();
		try {
			Field field = getField(c, fieldName);
			return field.get(this);
		} catch (Exception e) {
			AQUtility.debug(e);
		}
		return null;
	}

	/**
	 * Searches from c up to, but not including, Data. Despite the throws clause, a missing field
	 * is reported as null, and any field found is made accessible.
	 */
	public static Field getField(Class c, String name) throws NoSuchFieldException {
		Field result = null;
		try {
			result = c.getDeclaredField(name);
		} catch (Exception e) {
		}
		if (result == null) {
			Class p = c.getSuperclass();
			if (p != null && !Data.class.equals(p)) {
				result = getField(p, name);
			}
		}
		if (result != null) {
			result.setAccessible(true);
		}
		return result;
	}

	/**
	 * Dates become epoch milliseconds, which setField turns back into a Date; subclasses may
	 * override this per field name.
	 */
	protected Object toJSONValue(String name, Object value) {
		Object result = value;
		if (value instanceof Date) {
			result = ((Date) value).getTime();
		}
		return result;
	}

	@Override
	public String toString() {
		// Falls back to Object.toString when serialization returns null.
		JSONObject jo = toJSONObject();
		String result;
		if (jo != null) {
			result = jo.toString();
		}else{
			result = super.toString();
		}
		return result;
	}
}
