package com.renrotec.platform;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns maps and beans such as NotificationService.NotificationContent into JSON text and back.
 * A bean is written through its getters and read back through its setters, or its public fields
 * where a property has no setter.
 */
public class JSONHelper
{
    public static String toJSON(Object object)
    {
        try
        {
            return toValue(object).toString();
        } catch (JSONException | ReflectiveOperationException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object toValue(Object object) throws JSONException, ReflectiveOperationException
    {
        if (object == null)
            return JSONObject.NULL;
        if (object instanceof String || object instanceof Number || object instanceof Boolean)
            return object;

        JSONObject json = new JSONObject();
        if (object instanceof Map)
        {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
                json.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            return json;
        }

        // A property is each public getter without parameters: getTitle gives "title".
        for (Method method : object.getClass().getMethods())
        {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length > 0
                    || method.getDeclaringClass() == Object.class)
                continue;
            String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
            json.put(property, toValue(method.invoke(object)));
        }
        return json;
    }

    /**
     * For a map class each top-level key holds its value as parsed, nested objects as JSONObject.
     * Any other class is filled as parseObject(JSONObject, Class) does.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String text, Class<T> cls) throws JSONException
    {
        JSONObject json = new JSONObject(text);
        if (!Map.class.isAssignableFrom(cls))
            return parseObject(json, cls);

        try
        {
            Map<String, Object> map = (Map<String, Object>) cls.getDeclaredConstructor().newInstance();
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                map.put(key, json.get(key));
            }
            return (T) map;
        } catch (ReflectiveOperationException e)
        {
            throw new JSONException(e.toString());
        }
    }

    /**
     * Makes a new instance and sets each key of the object through its setter, or the public field
     * of that name. Keys that the class has neither for are skipped.
     */
    public static <T> T parseObject(JSONObject json, Class<T> cls) throws JSONException
    {
        try
        {
            T object = cls.getDeclaredConstructor().newInstance();
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method method = null;
                for (Method m : cls.getMethods())
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1)
                        method = m;
                if (method != null)
                {
                    method.invoke(object, read(json, key, method.getParameterTypes()[0]));
                    continue;
                }
                try
                {
                    Field field = cls.getField(key);
                    field.set(object, read(json, key, field.getType()));
                } catch (NoSuchFieldException e)
                {
                }
            }
            return object;
        } catch (ReflectiveOperationException e)
        {
            throw new JSONException(e.toString());
        }
    }

    private static Object read(JSONObject json, String key, Class<?> type) throws JSONException
    {
        if (type == long.class || type == Long.class)
            return json.getLong(key);
        if (type == int.class || type == Integer.class)
            return json.getInt(key);
        if (type == double.class || type == Double.class)
            return json.getDouble(key);
        if (type == boolean.class || type == Boolean.class)
            return json.getBoolean(key);
        if (type == String.class)
            return json.isNull(key) ? null : json.getString(key);
        return json.get(key);
    }
}
