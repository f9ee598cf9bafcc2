/*
 * Converts objects to JSON text and reads JSON back into maps or beans, all through reflection and
 * with no shared state. toJSON walks values with the recursive toValue, which keeps scalars, turns
 * maps into objects key by key and turns any other object into an object built from its getters.
 * Reading goes one level only: the String overload copies top-level keys into a new map instance,
 * while the JSONObject overload calls a matching setter per key and lets read coerce the value to
 * the setter's parameter type.
 */
package com.renrotec.platform;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns maps and beans such as NotificationService.NotificationContent into JSON text and back.
 * A bean is written through its getters and read back through its setters.
 */
public class JSONHelper
{
    /**
     * Checked JSON and reflection failures, including a getter that throws
     * (InvocationTargetException), come out as IllegalArgumentException, so callers need no try
     * block.
     */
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
        // JSONObject.NULL keeps the key written as null; org.json's put with a plain null would
        // drop the key instead.
        if (object == null)
            return JSONObject.NULL;
        // Anything that is neither one of these scalars nor a Map, collections and arrays
        // included, goes down the getter path below.
        if (object instanceof String || object instanceof Number || object instanceof Boolean)
            return object;

        JSONObject json = new JSONObject();
        if (object instanceof Map)
        {
            // Keys go through String.valueOf, so a key 1 and a key "1" both become "1" and the
            // later one in iteration order wins.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet())
                json.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            return json;
        }

        // A property is each public getter without parameters: getTitle gives "title".
        for (Method method : object.getClass().getMethods())
        {
            String name = method.getName();
            // Skips a bare "get", getters that take parameters, and getClass. Public static
            // getters without parameters still count, because getMethods includes them.
            if (!name.startsWith("get") || name.length() == 3 || method.getParameterTypes().length > 0
                    || method.getDeclaringClass() == Object.class)
                continue;
            // Only the fourth letter is lowered: getTitle gives "title", getURL gives "uRL". Order
            // of properties follows getMethods, which fixes no order.
            String property = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            json.put(property, toValue(method.invoke(object)));
        }
        return json;
    }

    /**
     * Reads into a map class: each top-level key holds its value as parsed, nested objects as
     * JSONObject.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseObject(String text, Class<T> cls) throws JSONException
    {
        JSONObject json = new JSONObject(text);
        try
        {
            // cls must be a Map class with a reachable no-argument constructor. Any other class
            // fails here with ClassCastException, which is not caught.
            Map<String, Object> map = (Map<String, Object>) cls.getDeclaredConstructor().newInstance();
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // A JSON null is stored as JSONObject.NULL, not as Java null.
                map.put(key, json.get(key));
            }
            return (T) map;
        } catch (ReflectiveOperationException e)
        {
            // Only the exception's text is kept; the cause is not attached.
            throw new JSONException(e.toString());
        }
    }

    /**
     * Makes a new instance and sets each key of the object through its setter. Keys without a
     * setter are skipped.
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
                // Key "title" looks for setTitle. An empty key makes charAt throw
                // StringIndexOutOfBoundsException.
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method method = null;
                for (Method m : cls.getMethods())
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1)
                        method = m;
                if (method != null)
                    method.invoke(object, read(json, key, method.getParameterTypes()[0]));
            }
            return object;
        } catch (ReflectiveOperationException e)
        {
            throw new JSONException(e.toString());
        }
    }

    /**
     * Picks the getter by parameter type. For example, {"time":1700000000000} with setTime(long)
     * goes through getLong, and a boolean setter goes through getBoolean, which also accepts the
     * strings "true" and "false".
     */
    private static Object read(JSONObject json, String key, Class<?> type) throws JSONException
    {
        if (type == long.class || type == Long.class)
            return json.getLong(key);
        if (type == boolean.class || type == Boolean.class)
            return json.getBoolean(key);
        if (type == String.class)
            return json.isNull(key) ? null : json.getString(key);
        // Other types get the parsed value as is; invoke unboxes and widens, so a parsed Integer
        // fits an int or double setter.
        return json.get(key);
    }
}
