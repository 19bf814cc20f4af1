package com.zalvovo.app.utils;

import android.content.Context;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.zalvovo.app.App;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Reflection helpers. They can resolve a per-app subclass of a class from the application's
 * package name.
 */
public class Reflection {

    private static final String TAG = Reflection.class.getSimpleName();

    /*
     * Cache for extended classes
     */
    private static final SimpleArrayMap<String, Class<?>> sClassMap = new SimpleArrayMap<String, Class<?>>();


    /**
     * Return {@link java.lang.reflect.Field} instance for the specified field declared in the class of object. This
     * method will acquire reflective access to private fields and set them accessible.
     *
     * @param object
     *            object of whose class the field instance should be returned.
     * @param fieldName
     *            name of the field which should be accessed.
     *
     * @return {@link java.lang.reflect.Field} instance of the specified field or null if object is null or
     *         fieldName is empty.
     *
     * @throws NoSuchFieldException
     *             if no field with the provided name has been found.
     */
    public static Field getField(Object object, String fieldName) throws NoSuchFieldException {
        Field field = null;
        if (object == null || TextUtils.isEmpty(fieldName)) {
            return null;
        }

        Class clazz = object.getClass();
        // getDeclaredField looks only at the runtime class, not its superclasses, so a field
        // inherited from a parent throws NoSuchFieldException.
        field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    /**
     * If clazz is null fieldObject's class will be taken instead.
     *
     * @param clazz
     * @param fieldObject
     * @param fieldName
     * @param value
     */
    public static void setValueToField(Class<?> clazz, Object fieldObject, String fieldName, Object value) {
        // With both clazz and fieldObject null this throws before the try. For a static field,
        // pass clazz with a null fieldObject.
        clazz = (clazz == null) ? fieldObject.getClass() : clazz;
        // Any failure, such as a missing field or a wrong value type, is only logged, and the
        // field keeps its value.
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(fieldObject, value);
        } catch (Exception e) {
            CustomLog.e(TAG, e.getMessage());
        }
    }

    /**
     * If clazz is null fieldObject should be set. fieldObject's class will be taken instead.
     *
     * @param clazz
     * @param fieldObject
     * @param fieldName
     *
     * @return Object - null if it doesn't exist or there are any exception.
     */
    public static Object getValueFromField(Class<?> clazz, Object fieldObject, String fieldName) {
        Object object = null;
        // A null fieldObject always yields null, even for a static field.
        if (fieldObject != null) {
            clazz = (clazz == null) ? fieldObject.getClass() : clazz;
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                object = field.get(fieldObject);
            } catch (Exception e) {
                CustomLog.e(TAG, e.getMessage());
            }
        }
        return object;
    }

    /**
     * Without "_" in the package name no search happens and nothing is cached. With
     * "com.zalvovo.app_demo" and class com.zalvovo.app.views.Foo, "com.zalvovo.app_demo.views.Foo" is
     * tried first, then "com.zalvovo.app.views.Foo". That is the original class, so it matches and
     * is cached.
     */
    public static Class<?> getExtendedClass(Context appContext, Class<?> workingClass) {
        Class<?> extendedClass = null;
        String packageName = appContext.getPackageName();
        String classname = workingClass.getName();
        if ((extendedClass = sClassMap.get(classname)) != null) {
            return extendedClass;
        } else {
            extendedClass = workingClass;
            classname = classname.replace("com.zalvovo.app", "");
            if (packageName.contains("_")) {
                StringBuilder packageNamePart = new StringBuilder(packageName);
                // Splitting the reversed name lists segments from the end. Only their lengths are
                // used, so the reversed characters do no harm.
                packageName = packageNamePart.reverse().toString();
                packageNamePart.reverse();
                String[] splittedPackage = packageName.split("_|\\.");
                for (String buzzword : splittedPackage) {
                    String tmp = packageNamePart.toString() + classname;
                    Class<?> possibleExtendClass = classExists(tmp, workingClass.getName());
                    if (possibleExtendClass != null) {
                        return possibleExtendClass;
                    }
                    // Drops the last segment plus its separator, e.g. 19 - 4 - 1 = 14 turns
                    // "com.zalvovo.app_demo" into "com.zalvovo.app".
                    int length = packageNamePart.length() - buzzword.length() - 1;
                    if (length < 0) {
                        break;
                    } else {
                        packageNamePart.setLength(length);
                    }
                }
                // Reached only when no prefix matched. The class is then cached as its own result.
                sClassMap.put(extendedClass.getName(), extendedClass);
                return extendedClass;
            } else {
                return extendedClass;
            }
        }
    }

    private static Class<?> classExists(String newClass, String originalClass) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(newClass);
            sClassMap.put(originalClass, clazz);
        } catch (ClassNotFoundException e) {
            // A miss is the normal case during the prefix search, so it is only a warning.
            CustomLog.w(TAG, e.getMessage());
        }
        return clazz;
    }
    
    /**
	 * Instantiates a new instance of the specified classToInstantiate. For specific instantiation use
	 * {@link #newInstance(Context, Class, Class, Object)}
	 *
	 * @param context the context to default it to the application context.
	 * @param classToInstantiate the class to instantiate a new object from.
	 *
	 * @return a new {@link Object} instantiated from the specified classToInstantiate.
	 */
	public static <T> T newInstance(Context context, Class<?> classToInstantiate) {
		// Empty arrays select the no-argument constructor.
		return newInstance(context, classToInstantiate, new Class<?>[]{}, new Object[]{});
	}

	/**
	 * Instantiates a new instance of the specified classToInstantiate using a constructor with a single parameter.
	 *
	 * @param context
	 * @param classToInstantiate the class to instantiate a new object from.
	 * @param constructorParamClass the class representing the constructor parameter type.
	 * @param constructorParam the constructor parameter used to instantiate a new object.
	 *
	 * @return {@link Object} instantiated from the specified classToInstantiate.
	 */
	public static <T> T newInstance(Context context, Class<?> classToInstantiate, Class<?> constructorParamClass, Object constructorParam) {
		return newInstance(context, classToInstantiate, new Class<?>[]{constructorParamClass}, new Object[]{constructorParam});
	}

	/**
	 * Instantiates a new instance of the specified classToInstantiate. For specific instantiation use
	 * {@link #newInstance(Context, Class, Class, Object)}
	 *
	 * @param context the context to default it to the application context.
	 * @param classToInstantiate the class to instantiate a new object from.
	 * @param constructorParamClasses the classes representing the method parameter types, in declared order.
	 * @param constructorParam the constructor parameter used to instantiate a new object.
	 *
	 * @return {@link Object} instantiated from the specified classToInstantiate.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Context context, Class<?> classToInstantiate, Class<?>[] constructorParamClasses, Object[] constructorParam) {
		// The context is used only for its package name.
		context = (context == null) ? App.getInstance() : context;
		Class<?> extendedClass = getExtendedClass(context, classToInstantiate);

		if (!classToInstantiate.equals(extendedClass)) {
			Constructor<?>[] constructors = extendedClass.getDeclaredConstructors();
			for (Constructor<?> constructor : constructors) {
				Class<?>[] parameterTypes = constructor.getParameterTypes();
				// The subclass is used only if it declares a constructor with exactly these
				// parameter types. A primitive and its boxed type do not match, and neither does a
				// subtype. Otherwise the original class is built.
				if (Arrays.equals(constructorParamClasses, parameterTypes)) {
					return (T) newInstance(extendedClass, constructorParamClasses, constructorParam);
				}
			}
		}

		return (T) newInstance(classToInstantiate, constructorParamClasses, constructorParam);
	}

	private static Object newInstance(Class<?> classToInstantiate, Class<?>[] constructorParamClasses, Object[] constructorParam) {
		Object newInstance = null;
		try {
			Constructor<?> constructor;
			// Parameter types must match exactly. setAccessible also allows private constructors.
			constructor = classToInstantiate.getDeclaredConstructor(constructorParamClasses);
			constructor.setAccessible(true);
			newInstance = constructor.newInstance(constructorParam);
		} catch (Exception e) {
			CustomLog.e(TAG, e, Thread.currentThread());
		}
		return newInstance;
	}

}
