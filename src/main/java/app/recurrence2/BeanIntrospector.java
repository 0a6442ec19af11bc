package app.recurrence2;

import com.jalvivex.vera.domain.PropertyBag;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes the bean properties of domain objects: each public getX()/isX() without
 * parameters is property "x" (the first letter lower-cased), less the names the object's
 * excludeGetFields() lists. The getters are found once per class and cached.
 */
public abstract class BeanIntrospector {

    private static final HashMap<Class<?>, HashMap<String, Method>> getters = new HashMap<>();

    public static synchronized boolean isCached(Class<?> clazz) {
        return getters.containsKey(clazz);
    }

    public static synchronized void cacheGetters(PropertyBag bean) {
        List<String> excludes = bean.excludeGetFields();
        HashMap<String, Method> found = new HashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            String name = m.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class) {
                property = name.substring(2);
            } else {
                continue;
            }
            property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            if (excludes == null || !excludes.contains(property)) {
                found.put(property, m);
            }
        }
        getters.put(bean.getClass(), found);
    }

    public static synchronized HashMap<String, Method> getGetters(Object bean) {
        return getters.get(bean.getClass());
    }

    /** Calls the one-argument setX(value) of property x; a property without a setter is skipped. */
    public static void setProperty(Object bean, String property, Object value) {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1
                    && (value != null || !m.getParameterTypes()[0].isPrimitive())) {
                try {
                    m.invoke(bean, value);
                    return;
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("Setter " + setter + " failed", e.getCause());
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    // another overload may take the value
                }
            }
        }
    }
}
